/*
 * Covers the remote config fetch and the return to the splash screen after a long stay in the
 * background. fetchFrom serves a folder through a local ConfigServer, starts FetchAdService and
 * waits for it to stop itself, so the tests can check the fetch interval it stores or leaves
 * alone. awayFor sends a new AppLifeCycleObserver through a lifecycle the test controls, moving
 * the observer's stored background time back by reflection instead of waiting. It returns the
 * activity that was started, if any. The last test also replaces the recorder manager's backend
 * with a proxy that reports RECORDING, and restores the original in a finally block.
 */
package com.pd.ScreenRecording.shell;

import static com.pd.ScreenRecording.shell.Shell.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.bratalia.screenrecord.library.recorder.RecordBack;
import com.bratalia.screenrecord.library.recorder.ScreenRecorderManage;
import com.pd.ScreenRecording.base.BaseApp;
import com.pd.ScreenRecording.biz.splash.SplashAct;
import com.pd.ScreenRecording.lifecycle.AppLifeCycleObserver;
import com.pd.ScreenRecording.services.fetch_ad_service.FetchAdService;
import com.pd.ScreenRecording.sp.SPManager;

import example.config.ConfigServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/** Job 16: remote config fetch and the splash after a long background stay. */
@RunWith(RobolectricTestRunner.class)
public class ShellRemoteConfigTest {

    @Before
    public void setUp() {
        clearPrefs();
    }

    /** Runs FetchAdService against the replacement serving root; true when it stopped itself. */
    private static boolean fetchFrom(Path root) throws Exception {
        // Stopped in finally, so the port is free for the next fetch even when a check fails.
        ConfigServer server = ConfigServer.start(root, ConfigServer.DEFAULT_PORT);
        try {
            FetchAdService service = Robolectric.buildService(FetchAdService.class).create().startCommand(0, 1).get();
            // Polls up to 100 times with 50 ms sleeps, about 5 s, idling the main looper each time
            // so the service's callbacks run; it ends early once the service has stopped itself.
            for (int i = 0; i < 100 && !shadowOf(service).isStoppedBySelf(); i++) {
                Thread.sleep(50);
                idle();
            }
            // False when the wait ran out without the service stopping itself.
            return shadowOf(service).isStoppedBySelf();
        } finally {
            server.stop();
        }
    }

    @Test
    public void fetchStoresTheInterval() throws Exception {
        // The stubs folder serves a config whose stored interval is 30.
        assertTrue(fetchFrom(Paths.get("stubs")));
        assertEquals(30, SPManager.INSTANCE.getFetchADTime());
    }

    @Test
    public void serverErrorOrBadJsonStoresNothing() throws Exception {
        // 99 is a value that neither failed fetch below may overwrite.
        SPManager.INSTANCE.setFetchADTime(99);
        Path root = Files.createTempDirectory("conf");
        // With an empty folder the server has no file and answers 404, and the service must still
        // stop itself.
        assertTrue(fetchFrom(root)); // 404
        Files.createDirectories(root.resolve("json"));
        // Cut-off JSON, so the body cannot be parsed and nothing is stored.
        Files.writeString(root.resolve("json/conf.json"), "{\"code\":200,\"data\":");
        assertTrue(fetchFrom(root));
        assertEquals(99, SPManager.INSTANCE.getFetchADTime());
    }

    @Test
    public void lifeCycleObserverIsRegisteredOnce() {
        BaseApp.initLifeCycle();
        int observers = ((LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle()).getObserverCount();
        // A second call must not register the observer again, so the observer count stays the
        // same.
        BaseApp.initLifeCycle();
        assertEquals(observers, ((LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle()).getObserverCount());
    }

    /**
     * The app goes to the background for the given time and comes back. The observer reads the
     * wall clock, so its stop time is moved back instead of waiting.
     */
    private static Intent awayFor(long seconds) throws Exception {
        // A private lifecycle owner, so the observer can be moved between states without touching
        // the app's process lifecycle.
        LifecycleOwner owner = new LifecycleOwner() {
            final LifecycleRegistry registry = new LifecycleRegistry(this);

            @NonNull
            @Override
            public Lifecycle getLifecycle() {
                return registry;
            }
        };
        LifecycleRegistry registry = (LifecycleRegistry) owner.getLifecycle();
        AppLifeCycleObserver observer = new AppLifeCycleObserver();
        registry.addObserver(observer);
        // RESUMED then CREATED is a trip to the background, which makes the observer record the
        // time it stopped.
        registry.setCurrentState(Lifecycle.State.RESUMED);
        registry.setCurrentState(Lifecycle.State.CREATED);
        Field stopTime = AppLifeCycleObserver.class.getDeclaredField("mLastBackgroundTS");
        stopTime.setAccessible(true);
        // For 45 s the stop time moves back by 45000 ms, so on return the observer measures a 45 s
        // stay.
        stopTime.setLong(observer, stopTime.getLong(observer) - seconds * 1000);
        registry.setCurrentState(Lifecycle.State.RESUMED);
        return nextActivity();
    }

    @Test
    public void longBackgroundStayShowsSplashAgain() throws Exception {
        // With an interval of 30 s, a 10 s stay opens nothing and a 45 s stay opens the splash.
        SPManager.INSTANCE.setFetchADTime(30);
        SPManager.INSTANCE.setAgreement(true);

        assertNull(awayFor(10));
        Intent splash = awayFor(45);
        assertEquals(SplashAct.class.getName(), splash.getComponent().getClassName());
        // The splash is opened with key_fetch set to true.
        assertTrue(splash.getBooleanExtra("key_fetch", false));
        SplashAct act = launch(SplashAct.class, splash);
        // Opened this way, the splash finishes at once and starts no other activity.
        assertTrue(act.isFinishing());
        assertNull(nextActivity());

        Field backend = ScreenRecorderManage.class.getDeclaredField("mRecordBack");
        backend.setAccessible(true);
        ScreenRecorderManage manager = ScreenRecorderManage.Companion.getInstance();
        Object before = backend.get(manager);
        // The proxy answers getRecordStatus with RECORDING and every other call with null, so
        // during a recording even a 45 s stay opens no splash.
        backend.set(manager, Proxy.newProxyInstance(RecordBack.class.getClassLoader(),
                new Class<?>[]{RecordBack.class}, (p, m, a) -> m.getName().equals("getRecordStatus")
                        ? ScreenRecorderManage.RecordingState.RECORDING : null));
        try {
            assertNull(awayFor(45));
        } finally {
            // The real backend goes back in finally, because the manager is shared by later tests.
            backend.set(manager, before);
        }
    }
}
