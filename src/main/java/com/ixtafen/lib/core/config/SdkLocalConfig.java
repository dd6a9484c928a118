/*
 * Holds the SDK's keys, channel, flags, custom string settings and two nested switch groups, all
 * filled by chained setters. init takes the debug and logcat flags from a JSON copy that
 * saveToAdmin stored in Prefs, or, when no usable copy is stored, from a system property. Setting
 * a non-empty Umeng or Adjust key also turns on the matching plugin flag, and the debug and logcat
 * setters push their values into IxtafenLog.
 */
package com.ixtafen.lib.core.config;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ixtafen.lib.core.support.GsonHolder;
import com.ixtafen.lib.core.support.Prefs;
import com.ixtafen.lib.log.IxtafenLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * 标记作为本地配置对象
 * <p>
 * 用于存储一些必要的本地配置信息（key或配置项等）
 */
public class SdkLocalConfig {

    /**
     * Prefs key under which saveToAdmin writes this object as JSON and initFromAdmin reads it
     * back.
     */
    public final static String SHARED_KEY_ADMIN = "sdk_local_config_admin";

    private String umengKey;
    private String umengPushSecret;
    private String adjustKey;
    private String channel;
    private String ixtafenAppId;
    private String ltvAdjustToken;

    /**
     * Both are final and created here, so init copies values into them in place rather than
     * swapping in the parsed copies.
     */
    private final PluginConfig pluginConfig = new PluginConfig();
    private final LogCatConfig logCatConfig = new LogCatConfig();

    /**
     * Free-form string settings: putCustomConfig overwrites an existing key, and getCustomConfig
     * returns null for a missing one.
     */
    private final Map<String, String> customConfig = new HashMap<>();

    private boolean inChina = false;
    private boolean isDebug = false;
    private boolean isAutoEvent = true;

    @Nullable
    private static String getSystemProperty(String str) {
        // SystemProperties is not part of the public SDK, so get is reached by reflection. Each
        // caught reflection failure prints its trace and yields null, as does a null result.
        try {
            Class<?> cl = Class.forName("android.os.SystemProperties");
            Method mtd = cl.getMethod("get", String.class);
            Object val = mtd.invoke(null, str);
            if (val != null) {
                return val.toString();
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }

        return null;
    }

    @Nullable
    private SdkLocalConfig initFromAdmin() {
        // Returns null when nothing is stored, when the stored text is empty or when Gson fails to
        // parse it, and init then falls back to the system property.
        String adminJsonObj = Prefs.getString(SHARED_KEY_ADMIN, null);
        if (adminJsonObj == null || adminJsonObj.isEmpty()) return null;

        try {
            return GsonHolder.getGson().fromJson(adminJsonObj, SdkLocalConfig.class);
        } catch (Exception ignore) {
            return null;
        }
    }

    @Nullable
    public String getAdjustKey() {
        return adjustKey;
    }

    @Nullable
    public String getChannel() {
        return channel;
    }

    @Nullable
    public String getCustomConfig(@NonNull String key) {
        return customConfig.get(key);
    }

    @Nullable
    public String getIxtafenAppId() {
        return ixtafenAppId;
    }

    public LogCatConfig getLogCatConfig() {
        return logCatConfig;
    }

    @Nullable
    public String getLtvAdjustToken() {
        return ltvAdjustToken;
    }

    public PluginConfig getPluginConfig() {
        return pluginConfig;
    }

    @Nullable
    public String getUmengKey() {
        return umengKey;
    }

    @Nullable
    public String getUmengPushSecret() {
        return umengPushSecret;
    }

    public void init() {
        // Only debug and the six logcat switches are taken from the stored copy. Keys, channel,
        // app id, plugin flags, custom settings, inChina and autoEvent keep the values already set
        // in code.
        SdkLocalConfig configFromAdmin = initFromAdmin();
        if (configFromAdmin != null) {
            // Going through the setters keeps IxtafenLog in step with the fields.
            setDebug(configFromAdmin.isDebug);
            logCatConfig.setAdLog(configFromAdmin.logCatConfig.isAdLog());
            logCatConfig.setBillingLog(configFromAdmin.logCatConfig.isBillingLog());
            logCatConfig.setSdkLog(configFromAdmin.logCatConfig.isSdkLog());
            logCatConfig.setEventLog(configFromAdmin.logCatConfig.isEventLog());
            logCatConfig.setConfigLog(configFromAdmin.logCatConfig.isConfigLog());
            logCatConfig.setLibLog(configFromAdmin.logCatConfig.isLibLog());
        } else {
            try {
                // The property counts only when non-empty. Boolean.parseBoolean turns any text
                // other than a case-insensitive "true" into false, so a value of "1" switches
                // debug off.
                String value = getSystemProperty("debug.ixtafen.sdk.debug");
                if (value != null && !value.isEmpty()) {
                    setDebug(Boolean.parseBoolean(value));
                }
            } catch (Exception e) {
                IxtafenLog.e("解析SystemProperty失败", e);
            }
        }
    }

    public boolean isAutoEvent() {
        return isAutoEvent;
    }

    public boolean isDebug() {
        return isDebug;
    }

    public boolean isInChina() {
        return inChina;
    }

    public SdkLocalConfig putCustomConfig(@NonNull String key, @NonNull String value) {
        customConfig.put(key, value);
        return this;
    }

    public void saveToAdmin() {
        IxtafenLog.i("【debug】saveToAdmin");
        // Gson writes the instance fields, nested switch groups and custom settings included, so a
        // later init can read them back. Prefs caches the string at once and commits it in the
        // background.
        Prefs.putString(SHARED_KEY_ADMIN, GsonHolder.getGson().toJson(this));
    }

    public SdkLocalConfig setAdjustKey(@Nullable String key) {
        adjustKey = key;
        // A null or empty key leaves adjustEnabled as it was; this setter only ever turns the flag
        // on.
        if (key != null && !key.isEmpty()) {
            pluginConfig.setAdjustEnabled(true);
        }

        return this;
    }

    public SdkLocalConfig setAutoEvent(boolean isAutoEvent) {
        this.isAutoEvent = isAutoEvent;
        return this;
    }

    public SdkLocalConfig setChannel(@Nullable String channel) {
        this.channel = channel;
        return this;
    }

    /**
     * Also pushes the flag into IxtafenLog so logging follows at once.
     */
    public SdkLocalConfig setDebug(boolean debug) {
        isDebug = debug;
        IxtafenLog.setDebug(debug);
        return this;
    }

    public SdkLocalConfig setIxtafenAppId(@Nullable String id) {
        ixtafenAppId = id;
        return this;
    }

    public SdkLocalConfig setInChina(boolean inChina) {
        this.inChina = inChina;
        return this;
    }

    public SdkLocalConfig setLtvAdjustToken(@Nullable String ltvAdjustToken) {
        this.ltvAdjustToken = ltvAdjustToken;
        return this;
    }

    public SdkLocalConfig setUmengKey(@Nullable String key) {
        umengKey = key;
        // Same rule as setAdjustKey: only a non-empty key turns umengEnabled on, and nothing here
        // turns it off.
        if (key != null && !key.isEmpty()) {
            pluginConfig.setUmengEnabled(true);
        }

        return this;
    }

    public SdkLocalConfig setUmengPushSecret(@Nullable String umengPushSecret) {
        this.umengPushSecret = umengPushSecret;
        return this;
    }

    /**
     * Six logcat switches, all on by default. Each setter mirrors its value into IxtafenLog.
     */
    public static class LogCatConfig {
        private boolean adLog = true;
        private boolean billingLog = true;
        private boolean sdkLog = true;
        private boolean eventLog = true;
        private boolean configLog = true;
        private boolean libLog = true;

        public boolean isAdLog() {
            return adLog;
        }

        public boolean isBillingLog() {
            return billingLog;
        }

        public boolean isConfigLog() {
            return configLog;
        }

        public boolean isEventLog() {
            return eventLog;
        }

        public boolean isLibLog() {
            return libLog;
        }

        public boolean isSdkLog() {
            return sdkLog;
        }

        public LogCatConfig setAdLog(boolean adLog) {
            this.adLog = adLog;
            IxtafenLog.setAdLog(adLog);
            return this;
        }

        public LogCatConfig setBillingLog(boolean billingLog) {
            this.billingLog = billingLog;
            IxtafenLog.setBillingLog(billingLog);
            return this;
        }

        public LogCatConfig setConfigLog(boolean configLog) {
            this.configLog = configLog;
            IxtafenLog.setConfigLog(configLog);
            return this;
        }

        public LogCatConfig setEventLog(boolean eventLog) {
            this.eventLog = eventLog;
            IxtafenLog.setEventLog(eventLog);
            return this;
        }

        public LogCatConfig setLibLog(boolean libLog) {
            this.libLog = libLog;
            IxtafenLog.setLibLog(libLog);
            return this;
        }

        public LogCatConfig setSdkLog(boolean sdkLog) {
            this.sdkLog = sdkLog;
            IxtafenLog.setSdkLog(sdkLog);
            return this;
        }
    }

    /**
     * Per-plugin enable flags with no getters in this class. Only the Umeng, Adjust and fourth
     * flags have setters, and the seventh starts switched on.
     */
    public static class PluginConfig {
        private boolean umengEnabled = false;
        private boolean adjustEnabled = false;
        private boolean thirdPluginEnabled = false;
        private boolean fourthPluginEnabled = false;
        private boolean fifthPluginEnabled = false;
        private boolean sixthPluginEnabled = false;
        private boolean seventhPluginEnabled = true;

        public PluginConfig setAdjustEnabled(boolean adjustEnabled) {
            this.adjustEnabled = adjustEnabled;
            return this;
        }

        public PluginConfig setUmengEnabled(boolean umengEnabled) {
            this.umengEnabled = umengEnabled;
            return this;
        }

        public PluginConfig setFourthPluginEnabled(boolean fourthPluginEnabled) {
            this.fourthPluginEnabled = fourthPluginEnabled;
            return this;
        }
    }
}
