package com.umeng.commonsdk;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Umeng common SDK's UMConfigure (not served by any registry here).
 * Initialisation and switches are only written to the log under "MobclickAgent"; nothing is sent.
 */
public class UMConfigure {

    private static final String TAG = "MobclickAgent";

    private UMConfigure() {
    }

    public static void init(Context context, int deviceType, String pushSecret) {
        Log.d(TAG, "init: deviceType=" + deviceType);
    }

    public static void init(Context context, String appKey, String channel, int deviceType, String pushSecret) {
        Log.d(TAG, "init: appKey=" + appKey + " channel=" + channel + " deviceType=" + deviceType);
    }

    public static void setProcessEvent(boolean enable) {
        Log.d(TAG, "setProcessEvent: " + enable);
    }

    public static void setEncryptEnabled(boolean enable) {
        Log.d(TAG, "setEncryptEnabled: " + enable);
    }

    public static void setLogEnabled(boolean enable) {
        Log.d(TAG, "setLogEnabled: " + enable);
    }
}
