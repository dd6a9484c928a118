/*
 * Reads the installed version from PackageManager and records first-launch values into Prefs when
 * no first version code is stored; on later launches it restores the stored first date and time.
 * CoreSdk.init calls load once, after Prefs is ready, and passes true when privacy has not been
 * agreed.
 */
package com.ixtafen.lib.core.info;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.ixtafen.lib.core.CoreSdk;
import com.ixtafen.lib.core.support.Prefs;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

/**
 * Holds the current package version plus values recorded on first launch, persisted under
 * ixtafen_sdk_* keys.
 */
public class AppInfo {

    private String firstVersionName = null;
    private int firstVersionCode = 0;
    private Long firstTime = 0L;
    private String firstDate = null;
    private String firstChannel = null;
    private String uuid = null;
    private String versionName = null;
    private int versionCode = 0;
    private boolean firstLaunch = false;

    /**
     * Builds a yyyy-MM-dd string for the current day. The English locale keeps the digits the same
     * whatever the device locale is.
     */
    private static String formatDate() {
        Date date = new Date();
        SimpleDateFormat format = (SimpleDateFormat) DateFormat.getDateInstance(SimpleDateFormat.MEDIUM, Locale.ENGLISH);
        format.applyPattern("yyyy-MM-dd");

        return format.format(date);
    }

    public String getFirstDate() {
        return firstDate;
    }

    public String getFirstVersionName() {
        return firstVersionName;
    }

    /**
     * Returns the live configured channel, not the first channel stored at first launch.
     */
    public String getChannel2() {
        return CoreSdk.getChannel();
    }

    public String getVersionName() {
        return versionName;
    }

    public void load(Context context, boolean fallback) {
        // If the package lookup fails, versionCode and versionName keep their previous values,
        // which are 0 and null on a first call.
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionCode = info.versionCode;
            versionName = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        long firstTime = System.currentTimeMillis();
        String firstDate = formatDate();

        int firstVersionCode = Prefs.getInt("ixtafen_sdk_first_version_code", 0);
        String firstVersionName = Prefs.getString("ixtafen_sdk_first_version_name", "0");
        String savedFirstDate = Prefs.getString("ixtafen_sdk_first_date", "");
        String firstChannel = Prefs.getString("ixtafen_sdk_first_chennel", CoreSdk.getConfig().getChannel());
        long savedFirstTime = Prefs.getLong("ixtafen_sdk_first_time", 0L);
        // The defaults are computed before the first-launch check. A random UUID is made on every
        // call but is kept only when none is stored, and the channel default is the one configured
        // now.
        String uuid = Prefs.getString("ixtafen_sdk_uuid", UUID.randomUUID().toString());

        // No stored first version code: treat this run as the first launch and persist its values
        if (firstVersionCode <= 0) {
            firstLaunch = true;

            // When fallback is false the first version stays 0 and "0". The stored code is then
            // still 0, so the next load takes this branch again and rewrites the first date and
            // time.
            if (fallback) {
                firstVersionCode = versionCode;
                firstVersionName = versionName;
            }

            Prefs.putInt("ixtafen_sdk_first_version_code", firstVersionCode);
            Prefs.putString("ixtafen_sdk_first_version_name", firstVersionName);
            Prefs.putString("ixtafen_sdk_first_date", firstDate);
            Prefs.putLong("ixtafen_sdk_first_time", firstTime);
            Prefs.putString("ixtafen_sdk_first_chennel", firstChannel);
            Prefs.putString("ixtafen_sdk_uuid", uuid);
        } else {
            // Later launches keep the stored first date and time; the stored version, channel and
            // uuid were already read above.
            firstDate = savedFirstDate;
            firstTime = savedFirstTime;
        }

        this.firstVersionCode = firstVersionCode;
        this.firstVersionName = firstVersionName;
        this.firstTime = firstTime;
        this.firstDate = firstDate;
        this.firstChannel = firstChannel;
        this.uuid = uuid;
    }
}
