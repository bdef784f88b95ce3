/*
 * Opens the MIUI security center's permission editor for the calling app. If no activity answers
 * that intent, it opens the platform's app details settings page for the same package instead.
 */
package com.pd.ScreenRecording.util.permission;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;

/**
 * Xiaomi (MIUI) settings screens.
 */
public class DevicesUtils_MIUI {

    private static final String TAG = "DevicesUtils_MIUI";

    private DevicesUtils_MIUI() {
    }

    /**
     * Opens MIUI's permission editor for this app; without it, the app's system details page.
     */
    public static void openMiuiPermissionsActivity(Activity activity) {
        Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
        intent.setClassName("com.miui.securitycenter",
                "com.miui.permcenter.permissions.PermissionsEditorActivity");
        // The editor reads which app to show from this extra, so the caller's own package name
        // goes here.
        intent.putExtra("extra_pkgname", activity.getPackageName());
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.d(TAG, "openMiuiPermissionsActivity: " + e);
            // The details page is addressed by a package: URI built from the same package name.
            Intent details = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", activity.getPackageName(), null));
            activity.startActivity(details);
        }
    }
}
