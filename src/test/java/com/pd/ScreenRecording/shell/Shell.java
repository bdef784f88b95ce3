package com.pd.ScreenRecording.shell;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.ImageView;

import com.blankj.utilcode.util.SPUtils;
import com.pd.ScreenRecording.sp.SPManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Shared steps of the shell tests. */
final class Shell {

    private Shell() {
    }

    /** SPUtils keeps its files across tests (statics outlive the test's application). */
    static void clearPrefs() {
        for (String name : new String[]{SPManager.Constants.SP_RECORD, SPManager.Constants.SP_MORE_SETTING,
                SPManager.Constants.SP_LAST_USE, SPManager.Constants.SP_FOREGROUND, SPManager.Constants.SP_SETTINGS}) {
            SPUtils.getInstance(name).clear();
        }
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Next activity the app started, or null. */
    static Intent nextActivity() {
        return shadowOf(app()).getNextStartedActivity();
    }

    static String nextActivityName() {
        Intent intent = nextActivity();
        return intent == null ? null : intent.getComponent().getShortClassName();
    }

    /** Builds and shows the activity an intent names. */
    static <T extends Activity> T launch(Class<T> cls, Intent intent) {
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        idle();
        return activity;
    }

    /** Shows the activity an intent names, whatever its class. */
    static Activity launch(Intent intent) {
        try {
            return launch(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Answers the permission request the app just started (utilcodex's request screen), granting
     * or denying all it asks for.
     */
    static void answerPermissions(boolean grant) {
        Activity trans = launch(nextActivity());
        ShadowActivity.PermissionsRequest asked = shadowOf(trans).getLastRequestedPermission();
        int[] results = new int[asked.requestedPermissions.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) {
            shadowOf(app()).grantPermissions(asked.requestedPermissions);
        }
        trans.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
        idle();
    }

    static int imageRes(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    /** What the analytics stand-in logged. */
    static List<String> analytics() {
        List<String> out = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MobclickAgent")) {
            out.add(item.msg);
        }
        return out;
    }
}
