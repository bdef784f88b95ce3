package com.pd.ScreenRecording.util.permission;

import android.app.AppOpsManager;
import android.content.Context;
import android.os.Process;
import android.util.Log;

import java.lang.reflect.Method;

/**
 * Permission checks the utilcodex PermissionUtils does not cover.
 */
public class PermissionUtils {

    private static final String TAG = "PermissionUtils";

    /** MIUI's app op "show pop-up windows while running in the background". */
    private static final int OP_BACKGROUND_START_ACTIVITY = 10021;

    private PermissionUtils() {
    }

    /**
     * Whether MIUI lets this app open screens from the background. True when the op can't be read
     * (not MIUI, or the hidden method is missing).
     */
    public static boolean checkBackstagePop(Context context) {
        AppOpsManager ops = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        try {
            Method method = AppOpsManager.class.getMethod("checkOpNoThrow",
                    int.class, int.class, String.class);
            int mode = (int) method.invoke(ops, OP_BACKGROUND_START_ACTIVITY,
                    Process.myUid(), context.getPackageName());
            return mode == AppOpsManager.MODE_ALLOWED;
        } catch (Exception e) {
            Log.d(TAG, "checkBackstagePop: " + e);
            return true;
        }
    }
}
