package com.pd.ScreenRecording.util.notification;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import java.lang.reflect.Method;

/**
 * Closes the notification shade and system dialogs before the screen is captured.
 */
public class StatusBarUtil {
    private static final String TAG = "StatusBarUtil";

    private StatusBarUtil() {
    }

    /**
     * Calls the hidden StatusBarManager.collapsePanels (collapse before API 17); any failure is
     * only logged.
     */
    @SuppressLint("WrongConstant")
    public static void collapseStatusBar(Context context) {
        try {
            Object service = context.getSystemService("statusbar");
            if (service == null) return;
            String name = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ? "collapsePanels" : "collapse";
            Method collapse = service.getClass().getMethod(name);
            collapse.invoke(service);
        } catch (Exception e) {
            Log.d(TAG, "collapseStatusBar: " + e);
        }
    }

    /** Sends the close-system-dialogs broadcast. */
    public static void closeSystemDialog(Context context) {
        context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
    }
}
