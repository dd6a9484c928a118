#!/usr/bin/env bash
# Does the Android build's part before the compilers run: picks the sources that are in the build,
# unpacks the AARs (classes into target/classes, res beside them), runs Debian's aapt for R and the
# resource table, and writes Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$(realpath -m "${1:-target}")
LEFT_OUT=$(realpath -m "${2:-build/left-out.txt}")
SRC=src/main/java

# 1. Sources: every file under src/main/java and src/test/java except those named in the left-out list
#    ($2, by default build/left-out.txt: a file, or a folder for the files directly in it, per line) and the
#    R$*.java name lists, which the generated R replaces. They are linked into target/src and target/test-src.
for root in main:src test:test-src; do
  from=src/${root%%:*}/java; to=$T/${root#*:}
  rm -rf "$to" && mkdir -p "$to"
  [ -d "$from" ] || continue
  (cd "$from" && find . -type f \( -name '*.kt' -o -name '*.java' \) ! -name 'R$*' | sed 's#^\./##' | sort) |
    awk 'NR==FNR { if ($0 !~ /^[ \t]*(#|$)/) { sub(/\/+$/, ""); out[$0] = 1 } next }
         { d = $0; sub(/\/[^\/]*$/, "", d); if (!($0 in out) && !(d in out)) print }' "$LEFT_OUT" - > "$to.lst"
  while read -r f; do mkdir -p "$to/$(dirname "$f")"; ln -s "$PWD/$from/$f" "$to/$f"; done < "$to.lst"
done

# 2. AARs: classes into target/classes, resources into target/aar-res/<name>.
mkdir -p $T/classes $T/aar-res
RES_ARGS=(-S src/main/res)
PKGS=(com.my.fast.scan com.ixtafen.debugger com.ixtafen.policy com.ixtafen.glibrary.common
      com.ixtafen.android.feedback com.ixtafen.analytics.event com.ixtafen.analytics.config com.ixtafen.ad.card
      com.ixtafen.billing com.ixtafen.dialog.rate com.inmobi.ads com.mbridge.msdk)
for aar in $T/aar/*.aar; do
  name=$(basename "$aar" .aar); out=$T/aar-res/$name
  if [ ! -f "$out/AndroidManifest.xml" ]; then
    rm -rf "$out"; mkdir -p "$out"
    unzip -qo "$aar" 'res/*' AndroidManifest.xml classes.jar -d "$out" 2>/dev/null || true
    # This aapt knows neither <id name=".."/> nor android:lStar in a styleable.
    [ -d "$out/res" ] && find "$out/res" -name '*.xml' -exec sed -i \
      -e 's#<id name=#<item type="id" name=#g' \
      -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' {} +
  fi
  [ -f "$out/classes.jar" ] && unzip -qo "$out/classes.jar" -d $T/classes
  [ -d "$out/res" ] && RES_ARGS+=(-S "$out/res")
  PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$out/AndroidManifest.xml" | head -1)")
done

# 3. aapt: R for the app and every package that imports an R, and the resource table (a debug build,
#    as a development build is: the app is debuggable, which its debug rows look for).
mkdir -p $T/generated-sources/r src/main/assets
aapt package -f -m --debug-mode --auto-add-overlay -M src/main/AndroidManifest.xml "${RES_ARGS[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -A src/main/assets \
  -J $T/generated-sources/r -F $T/resources.ap_ \
  --extra-packages "$(IFS=:; echo "${PKGS[*]}")"

# 4. Robolectric's view of the app.
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_merged_assets=$PWD/src/main/assets
PROPS
