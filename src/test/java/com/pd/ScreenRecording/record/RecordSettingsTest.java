/*
 * Drives the record page's settings rows under Robolectric. Each test stores values through
 * SPManager, opens the page with RecordHost.showRecordFrag, reads the rows' choice labels and
 * switches, then clicks them and checks what is stored back. setUp clears the preferences and
 * opens an event collector, and tearDown destroys the page and closes the collector, so every test
 * must set host. Overlay permission is set through ShadowSettings before the page opens, because
 * it decides whether turning the float ball on posts ShowFloatBallEvent or opens a dialog.
 */
package com.pd.ScreenRecording.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;

import com.pd.ScreenRecording.R;
import com.pd.ScreenRecording.event.setting.ShowFloatBallEvent;
import com.pd.ScreenRecording.sp.SPManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;

/** Job 4: the record page's settings rows. */
@RunWith(RobolectricTestRunner.class)
public class RecordSettingsTest {

    /**
     * The activity hosting the record page; each test sets it and tearDown destroys it.
     */
    private ActivityController<AppCompatActivity> host;
    /**
     * Collects the events posted during a test; the tests look them up by event class with of().
     */
    private RecordHost.Events events;

    @Before
    public void setUp() {
        // Cleared first so that a value stored by an earlier test cannot decide what a row shows
        // here.
        RecordHost.clearPrefs();
        events = new RecordHost.Events();
    }

    @After
    public void tearDown() {
        host.destroy();
        events.close();
    }

    /**
     * Searches the whole activity, so it can find a row only after host is set.
     */
    private View row(int id) {
        return host.get().findViewById(id);
    }

    private static TextView choice(View row, int id) {
        return row.findViewById(id);
    }

    /**
     * Every row uses the same switch id, so the switch must be looked up inside its row, not in
     * the activity.
     */
    private static SwitchCompat switchOf(View row) {
        return row.findViewById(R.id.sw_irs);
    }

    @Test
    public void rowsShowStoredValuesAndStoreChoices() throws InterruptedException {
        // Stored before the page opens, because the rows read their values when they are built.
        SPManager.INSTANCE.setRecordOrientation("横向");
        SPManager.INSTANCE.setRecordResolution("720p");
        SPManager.INSTANCE.setOpenMic(true);
        ShadowSettings.setCanDrawOverlays(true);
        host = RecordHost.showRecordFrag();

        View orientation = row(R.id.item_fr_1);
        // The stored choice is the highlighted one: its text matches the stored value and it is
        // drawn white.
        assertEquals("横向", choice(orientation, R.id.tv_irs_choice1).getText().toString());
        assertEquals(Color.WHITE, choice(orientation, R.id.tv_irs_choice1).getCurrentTextColor());
        View resolution = row(R.id.item_fr_2);
        assertEquals("720p", choice(resolution, R.id.tv_irs_choice2).getText().toString());
        assertEquals(Color.WHITE, choice(resolution, R.id.tv_irs_choice2).getCurrentTextColor());
        // Mic was stored on; the camera was never stored after clearPrefs, so its switch starts
        // off.
        assertTrue(switchOf(row(R.id.item_fr_5)).isChecked());
        assertFalse(switchOf(row(R.id.item_fr_4)).isChecked());

        // Clicking choice0 stores that choice's text: 竖向 for orientation, then 2K for resolution.
        choice(orientation, R.id.tv_irs_choice0).performClick();
        assertEquals("竖向", SPManager.INSTANCE.recordOrientation());
        choice(resolution, R.id.tv_irs_choice0).performClick();
        assertEquals("2K", SPManager.INSTANCE.recordResolution());
        // Each switch click flips the switch and stores the new state: mic from on to off, camera
        // from off to on.
        switchOf(row(R.id.item_fr_5)).performClick();
        assertFalse(SPManager.INSTANCE.openMic());
        switchOf(row(R.id.item_fr_4)).performClick();
        assertTrue(SPManager.INSTANCE.frontCamera());

        // the float ball, with the overlay permission: the service is told after 100 ms
        switchOf(row(R.id.item_fr_0)).performClick();
        assertTrue(SPManager.INSTANCE.showFloatButton());
        // Polls up to 100 times with 20 ms sleeps, about 2 s at most, because the event comes
        // after a delay; it stops as soon as one ShowFloatBallEvent is there.
        for (int i = 0; i < 100 && events.of(ShowFloatBallEvent.class).isEmpty(); i++) {
            Thread.sleep(20);
            RecordHost.idle(0);
        }
        assertTrue(events.of(ShowFloatBallEvent.class).get(0).isShow());
    }

    /** Each row's switch shows its own stored value after the page is rebuilt (a rotation). */
    @Test
    public void recreatedPageKeepsEachRowsStoredSwitch() {
        // The values are mixed, so a rebuilt page that gave every switch the same state would fail
        // one of the checks below.
        SPManager.INSTANCE.setShowFloatButton(false);
        SPManager.INSTANCE.setFrontCamera(false);
        SPManager.INSTANCE.setOpenMic(true);
        ShadowSettings.setCanDrawOverlays(true);
        host = RecordHost.showRecordFrag();
        // Rebuilding the activity also rebuilds the rows, which must read their own stored values
        // again.
        host.recreate();
        RecordHost.idle(0);

        // The rebuild must leave the store unchanged, so the switch checks below test what the
        // rows show.
        assertFalse(SPManager.INSTANCE.showFloatButton());
        assertFalse(SPManager.INSTANCE.frontCamera());
        assertTrue(SPManager.INSTANCE.openMic());
        assertFalse(switchOf(row(R.id.item_fr_0)).isChecked());
        assertFalse(switchOf(row(R.id.item_fr_4)).isChecked());
        assertTrue(switchOf(row(R.id.item_fr_5)).isChecked());
    }

    @Test
    public void floatBallWithoutOverlayPermissionAsksAndNegativeTurnsItOff() {
        // Without overlay permission, turning the ball on opens a dialog tagged overlay instead of
        // posting an event.
        ShadowSettings.setCanDrawOverlays(false);
        host = RecordHost.showRecordFrag();
        SwitchCompat ball = switchOf(row(R.id.item_fr_0));
        ball.performClick();
        RecordHost.idle(0);
        DialogFragment dialog = (DialogFragment) host.get().getSupportFragmentManager().findFragmentByTag("overlay");
        // The dialog's left button declines, and afterwards the switch must be off again, nothing
        // stored and no event posted.
        dialog.getDialog().findViewById(R.id.btn_dcd_left).performClick();
        RecordHost.idle(0);
        assertFalse(ball.isChecked());
        assertFalse(SPManager.INSTANCE.showFloatButton());
        assertTrue(events.of(ShowFloatBallEvent.class).isEmpty());
    }
}
