package com.ixtafen.sdkx_java;

import androidx.appcompat.app.AppCompatActivity;

import com.ixtafen.ads.AdsManager2;
import com.ixtafen.sdkx.LaunchAction;
import com.ixtafen.sdkx.SdkxKt;

import java.util.ArrayList;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/**
 * Java entry to SDKX: starts the SDKX stack on first use, then runs its launch flow.
 */
public final class Sdkx {
    private Sdkx() {
    }

    public static void launch(AppCompatActivity activity, ArrayList<LaunchAction> actions,
                              Function2<? super LaunchAction, ? super Boolean, Unit> callback) {
        AdsManager2.INSTANCE.start(activity.getApplication());
        SdkxKt.getSdkX().launchFlow(activity, actions, callback);
    }
}
