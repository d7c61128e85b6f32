package com.meldelix.sdk.mobileads.util;

import android.util.Log;

/**
 * Logging of the Meldelix ads SDK. It is enabled when the SDK tag is loggable at INFO, for example
 * after "adb shell setprop log.tag.MeldelixAds INFO".
 */
public final class AdLog {

    private static final String SDK_TAG = "MeldelixAds";

    private AdLog() {
    }

    public static boolean isEnabled() {
        return Log.isLoggable(SDK_TAG, Log.INFO);
    }

    public static void i(String tag, String msg) {
        if (isEnabled()) {
            Log.i(tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
