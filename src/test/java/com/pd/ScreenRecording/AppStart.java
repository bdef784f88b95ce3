package com.pd.ScreenRecording;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import androidx.startup.InitializationProvider;

import com.pd.ScreenRecording.biz.agreement.AgreementAct;
import com.pd.ScreenRecording.sp.SPManager;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Paths;
import java.time.Duration;

import example.config.ConfigServer;

/**
 * The start command (README): Robolectric, the host, launches the manifest's launcher activity and
 * follows every screen and service the app starts, printing each one. With the argument "agree"
 * the agreement screen is accepted as a user would, so the run goes on to the home screen. The
 * remote-config replacement (stubs/) serves on this machine while the app runs.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    public static void main(String[] args) {
        // the test runs in Robolectric's own class loader: hand the choice on as a system property
        System.setProperty("start.agree", String.valueOf(args.length > 0 && "agree".equals(args[0])));
        Result result = JUnitCore.runClasses(AppStart.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        ConfigServer server = ConfigServer.start(Paths.get("stubs"), ConfigServer.DEFAULT_PORT);
        boolean agree = Boolean.getBoolean("start.agree");
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(InitializationProvider.class);
        Intent next = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity last = null;
        for (int i = 0; i < 20 && next != null; i++) {
            if (next.getComponent() == null) {
                System.out.println("system: " + next.getAction());
                if (agree && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction())) {
                    // the user allows what the app asks for
                    String[] permissions = next.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
                    shadowOf(app).grantPermissions(permissions);
                    last.onRequestPermissionsResult(shadowOf(last).getLastRequestedPermission().requestCode,
                            permissions, new int[permissions.length]);
                }
            } else {
                Class<?> cls = Class.forName(next.getComponent().getClassName());
                if (Activity.class.isAssignableFrom(cls)) {
                    System.out.println("screen: " + cls.getSimpleName());
                    last = Robolectric.buildActivity(cls.asSubclass(Activity.class), next).setup().get();
                    idle();
                    if (agree && cls == AgreementAct.class) {
                        last.findViewById(R.id.tv_aa_agree).performClick();
                    }
                } else if (Service.class.isAssignableFrom(cls)) {
                    System.out.println("service: " + cls.getSimpleName());
                    Robolectric.buildService(cls.asSubclass(Service.class), next).create().startCommand(0, 1);
                }
            }
            idle();
            next = shadowOf(app).getNextStartedActivity();
            if (next == null) {
                next = shadowOf(app).getNextStartedService();
            }
        }
        System.out.println("remote config: fetch interval " + SPManager.INSTANCE.getFetchADTime() + " s");
        server.stop();
    }

    private static void idle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }
}
