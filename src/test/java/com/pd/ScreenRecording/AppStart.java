package com.pd.ScreenRecording;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import androidx.startup.InitializationProvider;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * The start command (README): Robolectric, the host, launches the manifest's launcher activity and
 * follows every screen and service the app starts, printing each one. With the argument "agree"
 * the agreement screen is accepted as a user would, so the run goes on to the home screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    private static boolean sAgree;

    public static void main(String[] args) {
        sAgree = args.length > 0 && "agree".equals(args[0]);
        Result result = JUnitCore.runClasses(AppStart.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(InitializationProvider.class);
        Intent next = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        for (int i = 0; i < 20 && next != null; i++) {
            Class<?> cls = Class.forName(next.getComponent().getClassName());
            if (Activity.class.isAssignableFrom(cls)) {
                System.out.println("screen: " + cls.getSimpleName());
                Activity activity = Robolectric.buildActivity(cls.asSubclass(Activity.class), next).setup().get();
                idle();
                if (sAgree && activity.getClass().getSimpleName().equals("AgreementAct")) {
                    activity.findViewById(R.id.tv_aa_agree).performClick();
                }
            } else if (Service.class.isAssignableFrom(cls)) {
                System.out.println("service: " + cls.getSimpleName());
                Robolectric.buildService(cls.asSubclass(Service.class), next).create().startCommand(0, 1);
            }
            idle();
            next = shadowOf(app).getNextStartedActivity();
            if (next == null) {
                next = shadowOf(app).getNextStartedService();
            }
        }
    }

    private static void idle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }
}
