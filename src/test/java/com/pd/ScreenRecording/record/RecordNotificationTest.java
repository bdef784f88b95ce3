/*
 * Drives the recording notification through the idle, recording, paused, resumed and stopped
 * states by sending the broadcasts its buttons carry. After each tap the test checks the Rcmd
 * event posted on the bus and the label, icons, time and indicator that the notification's content
 * view shows. FloatingService turns a command into a RecordingService start, and forward()
 * delivers that start to the same ServiceController. The order of steps is required: each state
 * follows from the one before it. The Events listener, both services and the compatibility
 * delegate live for the whole test and are torn down in finally.
 */
package com.pd.ScreenRecording.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.compat.Compatibility;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pd.ScreenRecording.R;
import com.pd.ScreenRecording.biz.capture_permission.CapturePermissionAct;
import com.pd.ScreenRecording.event.record_cmd.RcmdPauseEvent;
import com.pd.ScreenRecording.event.record_cmd.RcmdResumeEvent;
import com.pd.ScreenRecording.event.record_cmd.RcmdScreenshotEvent;
import com.pd.ScreenRecording.event.record_cmd.RcmdStartEvent;
import com.pd.ScreenRecording.event.record_cmd.RcmdStopEvent;
import com.pd.ScreenRecording.services.floating_service.FloatingService;
import com.pd.ScreenRecording.services.recording_service.RecordingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** Job 7: the notification's buttons and their states. */
@RunWith(RobolectricTestRunner.class)
public class RecordNotificationTest {

    /**
     * Held in a field so forward() can deliver later starts to the same running service.
     */
    private ServiceController<RecordingService> service;

    /** The notification as the shade would draw it now. */
    private static View shade() {
        // Reads notification 1214, the id the service goes foreground with.
        NotificationManager nm = (NotificationManager) RecordHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(1214);
        // Inflating the content view again on every call gives the latest posted version; a view
        // taken earlier keeps its old state.
        return n.contentView.apply(RecordHost.app(), null);
    }

    private static int icon(View shade, int id) {
        // Robolectric records which resource a drawable came from, so icons are compared as
        // R.mipmap ids rather than as bitmaps.
        return shadowOf(((ImageView) shade.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static String text(View shade, int id) {
        return ((TextView) shade.findViewById(id)).getText().toString();
    }

    /** A tap on a notification button: the broadcast its PendingIntent carries. */
    private static void tap(String key) {
        // Limits the broadcast to this app's package, as the button's PendingIntent does; idle(0)
        // then runs the receiver and anything it posts on the main looper.
        RecordHost.app().sendBroadcast(new Intent(RecordingService.RECEIVER_ACTION)
                .setPackage(RecordHost.app().getPackageName()).putExtra(RecordingService.KEY_EVENT, key));
        RecordHost.idle(0);
    }

    /** FloatingService turns a command into a RecordingService start; deliver it. */
    private void forward(String action) {
        // nextService skips earlier starts with other actions and throws if none matches, so a
        // command that FloatingService did not forward fails here.
        service.withIntent(RecordHost.nextService(action)).startCommand(0, 2);
        RecordHost.idle(0);
    }

    @Test
    public void buttonsPostCommandsAndFollowTheRecorder() {
        RecordHost.clearPrefs();
        RecordHost.addEncoders();
        RecordHost.projectionAsTargetSdk();
        // from target API 31 a PendingIntent must say whether it is mutable
        RecordHost.app().getApplicationInfo().targetSdkVersion = Build.VERSION_CODES.S;
        // Registered before any tap so that every Rcmd event is captured; it is unregistered in
        // finally.
        RecordHost.Events events = new RecordHost.Events();
        // Without FloatingService on the bus, nothing would turn the posted commands into service
        // starts, and forward() would fail.
        ServiceController<FloatingService> floating = Robolectric.buildService(FloatingService.class).create();
        try {
            service = Robolectric.buildService(RecordingService.class).create();
            // Creating the service alone already puts it in the foreground with the notification
            // that shade() reads.
            assertEquals(1214, shadowOf(service.get()).getLastForegroundNotificationId());
            View idle = shade();
            // Before recording, the pause slot shows the start label, the stop icon is the
            // disabled one, and the recording indicator is hidden.
            assertEquals(RecordHost.app().getString(R.string.remote_view_record_start), text(idle, R.id.tv_rvr_pause));
            assertEquals(R.mipmap.ic_stop_disabled, icon(idle, R.id.iv_rvr_stop));
            assertEquals(View.GONE, idle.findViewById(R.id.iv_rvr_icon).getVisibility());

            tap(RecordingService.CMD_RECORD_START);
            assertEquals(1, events.of(RcmdStartEvent.class).size());
            // FloatingService asks RecordingService to start; with no consent yet it asks for one
            forward(RecordingService.SCREEN_RECORDING_START);
            // With no consent yet, the start opens CapturePermissionAct instead of recording.
            assertEquals(CapturePermissionAct.class.getName(),
                    shadowOf(RecordHost.app()).getNextStartedActivity().getComponent().getClassName());
            // Passes the running controller, so consent reaches this same service rather than a
            // new one.
            RecordHost.recordWithConsent(service);
            View recording = shade();
            // While recording, the pause slot shows the pause label and icon, and stop becomes
            // enabled.
            assertEquals("暂停", text(recording, R.id.tv_rvr_pause));
            assertEquals(R.mipmap.ic_pause, icon(recording, R.id.iv_rvr_pause));
            assertEquals(R.mipmap.ic_stop, icon(recording, R.id.iv_rvr_stop));
            assertEquals(View.VISIBLE, recording.findViewById(R.id.iv_rvr_icon).getVisibility());
            // The tests expect the first time tick within 500 ms, and it reads 00:01.
            RecordHost.idle(500);
            assertEquals("00:01", text(shade(), R.id.tv_rvr_time));

            tap(RecordingService.CMD_RECORD_PAUSE);
            assertEquals(1, events.of(RcmdPauseEvent.class).size());
            forward(RecordingService.SCREEN_RECORDING_PAUSE);
            // Once paused, the same slot switches to the resume label and the play icon.
            assertEquals("继续", text(shade(), R.id.tv_rvr_pause));
            assertEquals(R.mipmap.ic_play_noti, icon(shade(), R.id.iv_rvr_pause));

            tap(RecordingService.CMD_RECORD_RESUME);
            assertEquals(1, events.of(RcmdResumeEvent.class).size());
            forward(RecordingService.SCREEN_RECORDING_RESUME);
            assertEquals("暂停", text(shade(), R.id.tv_rvr_pause));

            tap(RecordingService.CMD_SCREENSHOT);
            assertEquals(1, events.of(RcmdScreenshotEvent.class).size());
            // This key must post no Rcmd event; the count of five below depends on it.
            tap(RecordingService.CMD_EMPTY);
            tap(RecordingService.CMD_RECORD_STOP);
            assertEquals(1, events.of(RcmdStopEvent.class).size());
            // After stop the notification returns to its idle look: time 00:00, stop disabled,
            // indicator hidden.
            forward(RecordingService.SCREEN_RECORDING_STOP);
            View stopped = shade();
            assertEquals("00:00", text(stopped, R.id.tv_rvr_time));
            assertEquals(R.mipmap.ic_stop_disabled, icon(stopped, R.id.iv_rvr_stop));
            assertEquals(View.GONE, stopped.findViewById(R.id.iv_rvr_icon).getVisibility());
            // Five commands in all: one each from start, pause, resume, screenshot and stop.
            assertEquals(5, events.posted.stream().filter(e -> e.getClass().getSimpleName().startsWith("Rcmd")).count());
        } finally {
            // Runs on failure too, so neither service nor the bus listener outlives the test.
            service.destroy();
            floating.destroy();
            events.close();
            Compatibility.clearBehaviorChangeDelegate();
        }
    }
}
