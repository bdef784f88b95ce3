/*
 * Tests the floating-ball service: showing and hiding the ball by intent, the menu icons for each
 * recording state, and the countdown before recording. Prefs are cleared first so earlier tests'
 * settings do not leak in, then a ball is enabled with a 3-second countdown. State changes arrive
 * through EventBus posts that the service receives, and RecordHost looks up the service's windows
 * by name and advances the clock.
 */
package com.pd.ScreenRecording.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bratalia.screenrecord.library.recorder.ScreenRecorderManage.RecordingState;
import com.pd.ScreenRecording.R;
import com.pd.ScreenRecording.event.record.RecordPauseEvent;
import com.pd.ScreenRecording.event.record.RecordReadyEvent;
import com.pd.ScreenRecording.event.record.RecordStartEvent;
import com.pd.ScreenRecording.services.floating_service.FloatingService;
import com.pd.ScreenRecording.sp.SPManager;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

/** Job 6: the floating ball, its menus and the countdown. */
@RunWith(RobolectricTestRunner.class)
public class FloatBallTest {

    /**
     * Reads each menu child's drawable resource id in on-screen order, so a test can compare the
     * whole button set for a state.
     */
    private static List<Integer> menuIcons() {
        ViewGroup menu = (ViewGroup) RecordHost.windows("FloatMenu").get(0);
        List<Integer> icons = new ArrayList<>();
        for (int i = 0; i < menu.getChildCount(); i++) {
            icons.add(shadowOf(((ImageView) menu.getChildAt(i)).getDrawable()).getCreatedFromResId());
        }
        return icons;
    }

    private static ViewGroup ball() {
        List<View> balls = RecordHost.windows("FloatBall");
        // Returns null when no ball window is present, so tests can check that it is hidden.
        return balls.isEmpty() ? null : (ViewGroup) balls.get(0);
    }

    @Test
    public void ballShowsHidesOffersMenusAndCountsDown() {
        RecordHost.clearPrefs();
        SPManager.INSTANCE.setShowFloatButton(true);
        SPManager.INSTANCE.setCountdown("3秒");
        // create alone adds the ball; the show and hide actions below arrive as start commands
        // with start ids 1 and 2.
        ServiceController<FloatingService> service = Robolectric.buildService(FloatingService.class).create();
        try {
            assertTrue(ball() != null);
            service.withIntent(new Intent(FloatingService.FLOAT_BALL_HIDE)).startCommand(0, 1);
            assertEquals(null, ball());
            service.withIntent(new Intent(FloatingService.FLOAT_BALL_SHOW)).startCommand(0, 2);

            // a tap opens the idle menu
            ball().performClick();
            // In the idle state the menu offers start, screenshot and home.
            assertEquals(List.of(R.drawable.ic_float_record_button_start_52dp,
                    R.drawable.ic_float_screenshots_button_52dp,
                    R.drawable.ic_float_record_button_home_52dp), menuIcons());

            EventBus.getDefault().post(RecordStartEvent.newInstance(RecordingState.RECORDING));
            // While recording the menu swaps start for pause and stop, giving four buttons.
            assertEquals(List.of(R.drawable.ic_float_record_button_pause_52dp,
                    R.drawable.ic_float_record_button_stop_52dp,
                    R.drawable.ic_float_screenshots_button_52dp,
                    R.drawable.ic_float_record_button_home_52dp), menuIcons());
            EventBus.getDefault().post(RecordPauseEvent.newInstance(RecordingState.PAUSED));
            // In the paused state the first button becomes resume.
            assertEquals(R.drawable.ic_float_record_button_resume_52dp, (int) menuIcons().get(0));

            // READY with "3秒": the ball makes way for 3, 2, 1 and comes back
            EventBus.getDefault().post(RecordReadyEvent.newInstance(RecordingState.READY));
            assertEquals(null, ball());
            TextView digits = (TextView) RecordHost.windows("CountDown").get(0);
            assertEquals("3", digits.getText().toString());
            // After 1,000 ms the digit drops to 2; 2,000 ms more ends the countdown, removes its
            // window and brings the ball back.
            RecordHost.idle(1000);
            assertEquals("2", digits.getText().toString());
            RecordHost.idle(2000);
            assertTrue(RecordHost.windows("CountDown").isEmpty());
            assertTrue(ball() != null);

            // closing the service takes the ball and its open menu off the screen
            ball().performClick();
            service.destroy();
            assertEquals(null, ball());
            assertTrue(RecordHost.windows("FloatMenu").isEmpty());
        } finally {
            // Runs even when an assert fails, so the service's windows do not outlive the test; on
            // success destroy has already been called once.
            service.destroy();
        }
    }
}
