/*
 * Static entry point that owns the single SdkLocalConfig and AppInfo and brings them up on the
 * first init call. Prefs is set up first because the config and AppInfo both read from it during
 * init. AppInfo is told whether privacy consent is still missing.
 */
package com.ixtafen.lib.core;

import android.content.Context;

import com.ixtafen.lib.core.config.SdkLocalConfig;
import com.ixtafen.lib.core.info.AppInfo;
import com.ixtafen.lib.core.support.Prefs;
import com.ixtafen.lib.log.IxtafenLog;

import java.util.concurrent.atomic.AtomicBoolean;

public class CoreSdk {

    public static final SdkLocalConfig config = new SdkLocalConfig();
    private final static AppInfo appInfo = new AppInfo();

    private static final AtomicBoolean initialized = new AtomicBoolean(false);
    private static Context context;

    public static AppInfo getAppInfo() {
        return appInfo;
    }

    public static String getChannel() {
        return config.getChannel();
    }

    public static String getIxtafenAppId() {
        return config.getIxtafenAppId();
    }

    public static SdkLocalConfig getConfig() {
        return config;
    }

    public static void init(Context context) {
        // getAndSet lets only the first call do the work; later calls are ignored, even with
        // another Context.
        if (!initialized.getAndSet(true)) {
            IxtafenLog.logSdkInfo("【核心库】初始化成功");
            CoreSdk.context = context;
            Prefs.init(context);
            config.init();
            appInfo.load(context, !isAgreedPrivacy());
        }
    }

    public static boolean isAgreedPrivacy() {
        return Prefs.getBoolean("is_agree_privacy", false);
    }

    public static boolean isDebug() {
        return config.isDebug();
    }
}
