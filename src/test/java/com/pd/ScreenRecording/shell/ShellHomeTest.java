/*
 * Opens the home screen, MainAct, through its own actionStart and checks the services it starts,
 * its two tabs with their icons and analytics, and the settings button. With every permission
 * granted, the floating and recording services start along with FetchAdService. Without
 * permissions only FetchAdService starts, until the permission screen is answered; even a denial
 * then starts the other two. startMain keeps the controller in mMain so that tearDown can close
 * whatever home a test left open.
 */
package com.pd.ScreenRecording.shell;

import static com.pd.ScreenRecording.shell.Shell.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.pd.ScreenRecording.R;
import com.pd.ScreenRecording.biz.main.MainAct;
import com.pd.ScreenRecording.biz.main.list.VideoListFrag;
import com.pd.ScreenRecording.biz.main.record.RecordFrag;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** Job 3 (home) and the analytics of its tabs. */
@RunWith(RobolectricTestRunner.class)
public class ShellHomeTest {

    /**
     * Every permission the home may ask for, granted up front in the first test so that it asks
     * for none.
     */
    private static final String[] ALL = {Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA,
            Manifest.permission.ACCESS_FINE_LOCATION};

    @Before
    public void setUp() {
        // Cleared so that stored values from earlier tests cannot change the home.
        clearPrefs();
    }

    private ActivityController<MainAct> mMain;

    /** Each test closes the home screen it opened. */
    @After
    public void tearDown() {
        if (mMain != null) {
            mMain.pause().stop().destroy();
        }
    }

    private MainAct startMain() {
        // The intent actionStart starts is taken back with nextActivity and built, so the home
        // opens with whatever actionStart put in it.
        MainAct.actionStart(app(), 0);
        mMain = Robolectric.buildActivity(MainAct.class, nextActivity()).setup();
        idle();
        return mMain.get();
    }

    private List<String> startedServices() {
        List<String> names = new ArrayList<>();
        Intent intent;
        // Drains the started-service queue, so a later call returns only services started after
        // this one.
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            names.add(intent.getComponent().getShortClassName());
        }
        return names;
    }

    @Test
    public void tabsServicesAndSettings() {
        shadowOf(app()).grantPermissions(ALL);
        MainAct main = startMain();
        ViewPager2 pager = main.findViewById(R.id.vp_am);
        ImageView tab0 = main.findViewById(R.id.iv_am_tab0);
        ImageView tab1 = main.findViewById(R.id.iv_am_tab1);

        // The order of this list matters: the floating service comes first, then recording, then
        // the config fetch.
        assertEquals(List.of(".services.floating_service.FloatingService",
                ".services.recording_service.RecordingService",
                ".services.fetch_ad_service.FetchAdService"), startedServices());
        assertEquals(0, pager.getCurrentItem());
        // The pager's first page is the record page.
        assertTrue(main.getSupportFragmentManager().getFragments().get(0) instanceof RecordFrag);

        tab1.performClick();
        idle();
        assertEquals(1, pager.getCurrentItem());
        assertTrue(main.getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof VideoListFrag && f.isResumed()));
        // The icons follow the selection: the record tab switches to its unselected image and the
        // list tab to its selected one.
        assertEquals(R.mipmap.ic_tab_record_unselected, imageRes(tab0));
        assertEquals(R.mipmap.ic_tab_list_selected, imageRes(tab1));
        assertTrue(analytics().contains("onEvent: pages_num {ShiPinLieBiaoYe=进入}"));

        // Clicking the tab already shown must neither move the pager nor log anything again.
        int logged = analytics().size();
        tab1.performClick();
        assertEquals(1, pager.getCurrentItem());
        assertEquals(logged, analytics().size());

        main.findViewById(R.id.iv_am_config).performClick();
        assertEquals(".biz.settings.SettingAct", nextActivityName());

        // leaving home and opening it again: the new home makes pages of its own
        Fragment page = main.getSupportFragmentManager().getFragments().get(0);
        mMain.pause().stop().destroy();
        // assertNotSame compares references, so the new home's first page must be a different
        // fragment object.
        assertNotSame(page, startMain().getSupportFragmentManager().getFragments().get(0));
    }

    @Test
    public void servicesStartOnceDenied() {
        startMain();
        // Only the config fetch goes before the answer.
        assertEquals(List.of(".services.fetch_ad_service.FetchAdService"), startedServices());

        // Denies everything asked; the two services below must start anyway.
        answerPermissions(false);

        List<String> started = startedServices();
        assertTrue(started.contains(".services.floating_service.FloatingService"));
        assertTrue(started.contains(".services.recording_service.RecordingService"));
    }
}
