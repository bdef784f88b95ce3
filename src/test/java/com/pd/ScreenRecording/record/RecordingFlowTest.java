/*
 * Follows one recording from the record button to the preview on a 360 by 640 dp screen. A tap
 * posts RcmdStartEvent, and the test starts RecordingService itself with the forwarded intent.
 * Without consent the service opens CapturePermissionAct, and after that activity gets its result,
 * a second start command prepares the recorder. The test then advances the clock through the
 * countdown, checks the time events and the page's time label, pauses and resumes through service
 * commands, and stops with a second tap. The recorder manager is a singleton reached through
 * ScreenRecorderManage.Companion, and its MediaRecorder is read by reflection to check the
 * settings it was given.
 */
package com.pd.ScreenRecording.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.compat.Compatibility;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bratalia.screenrecord.library.recorder.ScreenRecorderManage;
import com.bratalia.screenrecord.library.recorder.ScreenRecorderManage.RecordingState;
import com.pd.ScreenRecording.R;
import com.pd.ScreenRecording.biz.main.MainAct;
import com.pd.ScreenRecording.biz.capture_permission.CapturePermissionAct;
import com.pd.ScreenRecording.biz.preview.PreviewAct;
import com.pd.ScreenRecording.event.record.RecordReadyEvent;
import com.pd.ScreenRecording.event.record.RecordStartEvent;
import com.pd.ScreenRecording.event.record.RecordStopEvent;
import com.pd.ScreenRecording.event.record.RecordTimeEvent;
import com.pd.ScreenRecording.event.record_cmd.RcmdStartEvent;
import com.pd.ScreenRecording.event.record_cmd.RcmdStopEvent;
import com.pd.ScreenRecording.services.floating_service.FloatingService;
import com.pd.ScreenRecording.services.recording_service.RecordingService;
import com.pd.ScreenRecording.sp.SPManager;
import com.pd.ScreenRecording.util.file.AVFileUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** Job 5: recording from the record button to the preview, on a phone-sized screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class RecordingFlowTest {

    private RecordHost.Events events;
    /**
     * Created before each test because FloatingService is what forwards the record commands to
     * RecordingService.
     */
    private ServiceController<FloatingService> floating;
    /**
     * Wildcard type because one test builds MainAct and the other uses RecordHost.showRecordFrag.
     */
    private ActivityController<? extends AppCompatActivity> host;

    @Before
    public void setUp() {
        RecordHost.clearPrefs();
        RecordHost.addEncoders();
        RecordHost.projectionAsTargetSdk();
        events = new RecordHost.Events();
        floating = Robolectric.buildService(FloatingService.class).create();
    }

    @After
    public void tearDown() {
        // Pause and stop come before destroy to keep the lifecycle order; every test must set
        // host.
        host.pause().stop().destroy();
        floating.destroy();
        events.close();
        // Clears any behaviour-change delegate so that it does not reach the next test.
        Compatibility.clearBehaviorChangeDelegate();
    }

    private static ScreenRecorderManage manager() {
        return ScreenRecorderManage.Companion.getInstance();
    }

    /**
     * Texts of all RecordTimeEvents so far, in the order they were posted; the list grows as the
     * clock advances.
     */
    private List<String> times() {
        List<String> texts = new ArrayList<>();
        for (RecordTimeEvent e : events.of(RecordTimeEvent.class)) texts.add(e.getText());
        return texts;
    }

    /**
     * A direct RecordingService intent carrying only an action, for commands the test sends
     * itself, such as pause and resume.
     */
    private static Intent command(String action) {
        return new Intent(RecordHost.app(), RecordingService.class).setAction(action);
    }

    /** A finger's press and release at the centre of the view. */
    private static void tap(View view) {
        // Coordinates are relative to the view, so the centre is half its width and half its
        // height, e.g. 30 and 30 for a 60 px view.
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Unlike performClick, the press and release go through dispatchTouchEvent, so the view's
        // own touch handling decides whether this is a click; the release's event time is 80 ms
        // after the press.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, x, y, 0));
        // The view posts its click on release, so idling runs that click before the caller checks
        // events.
        RecordHost.idle(0);
    }

    @Test
    public void recordButtonRecordsThroughConsentToPreview() {
        // Granting all six permissions lets the button go straight to the start command; the
        // second test shows the ask that happens otherwise.
        shadowOf(RecordHost.app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION);
        // These stored settings show up below: the 3 s countdown, a width of 720 and a frame rate
        // of 30.
        SPManager.INSTANCE.setCountdown("3秒");
        SPManager.INSTANCE.setRecordResolution("720p");
        SPManager.INSTANCE.setRecordOrientation("竖向");
        SPManager.INSTANCE.setFrameSetting("30fps推荐");
        // the record page as the home screen shows it
        host = Robolectric.buildActivity(MainAct.class).setup();
        RecordHost.idle(0);
        View record = host.get().findViewById(R.id.iv_fr_record);

        tap(record);
        // Exactly one start command, so the tap was counted once.
        assertEquals(1, events.of(RcmdStartEvent.class).size());
        // FloatingService forwards the command; with no consent yet the service asks for it
        ServiceController<RecordingService> service = Robolectric.buildService(RecordingService.class,
                RecordHost.nextService(RecordingService.SCREEN_RECORDING_START)).create().startCommand(0, 1);
        // The service's first start, without consent, opens CapturePermissionAct instead of
        // recording.
        Intent ask = shadowOf(RecordHost.app()).getNextStartedActivity();
        assertEquals(CapturePermissionAct.class.getName(), ask.getComponent().getClassName());
        CapturePermissionAct act = Robolectric.buildActivity(CapturePermissionAct.class, ask).setup().get();
        // The activity asks for capture consent with a result, and the test answers it with
        // RESULT_OK and RecordHost's consent data.
        ShadowActivity.IntentForResult consent = shadowOf(act).getNextStartedActivityForResult();
        shadowOf(act).receiveResult(consent.intent, Activity.RESULT_OK, RecordHost.consentData());
        // The second start command, now with consent, puts the manager in READY.
        service.withIntent(RecordHost.nextService(RecordingService.SCREEN_RECORDING_START)).startCommand(0, 2);

        // the countdown of 3 s runs in READY, then the recorder starts with the stored settings
        assertEquals(1, events.of(RecordReadyEvent.class).size());
        assertEquals(RecordingState.READY, manager().recordStatus());
        // The recorder is held in the manager's private mRecordBack, so it is reached by
        // reflection; these field names must match the library's.
        MediaRecorder recorder = ReflectionHelpers.getField(
                ReflectionHelpers.getField(manager(), "mRecordBack"), "mMediaRecorder");
        ShadowMediaRecorder shadow = shadowOf(recorder);
        assertEquals(30, shadow.getVideoFrameRate());
        assertEquals(720, shadow.getVideoWidth());
        String path = shadow.getOutputPath();
        // The file name is four digits followed by five groups of a dot and two digits, ending in
        // .mp4, in the record folder; path is passed as the failure message.
        assertTrue(path, path.matches(AVFileUtil.INSTANCE.getSCREEN_RECORD_PATH()
                + "\\d{4}(\\.\\d{2}){5}\\.mp4"));
        // 2000 ms into the 3 s countdown the state is still READY; after 1300 ms more, 3300 ms in
        // all, recording has begun.
        RecordHost.idle(2000);
        assertEquals(RecordingState.READY, manager().recordStatus());
        RecordHost.idle(1300);
        assertEquals(1, events.of(RecordStartEvent.class).size());
        assertEquals(RecordingState.RECORDING, manager().recordStatus());

        // About 1.8 s after recording began (300 ms plus 1500 ms), two ticks have been posted, and
        // the page's label shows the latest one.
        RecordHost.idle(1500);
        assertEquals(List.of("00:01", "00:02"), times());
        assertEquals("00:02", ((TextView) host.get().findViewById(R.id.tv_fr_time)).getText().toString());

        // While paused no time events are posted: after 3000 ms more there are still two.
        service.withIntent(command(RecordingService.SCREEN_RECORDING_PAUSE)).startCommand(0, 3);
        assertEquals(RecordingState.PAUSED, manager().recordStatus());
        RecordHost.idle(3000);
        assertEquals(2, times().size());
        service.withIntent(command(RecordingService.SCREEN_RECORDING_RESUME)).startCommand(0, 4);
        assertEquals(RecordingState.RECORDING, manager().recordStatus());
        // Resuming posts 00:03 at once, with no idle in between, so the count continues from where
        // it was before the pause.
        assertEquals("00:03", times().get(2));

        // A second tap on the same button while recording posts a stop command instead of a start.
        tap(record);
        assertEquals(1, events.of(RcmdStopEvent.class).size());
        service.withIntent(RecordHost.nextService(RecordingService.SCREEN_RECORDING_STOP)).startCommand(0, 5);
        assertEquals(RecordingState.STOPPED, manager().recordStatus());
        assertEquals(1, events.of(RecordStopEvent.class).size());
        // The file that was recorded is handed both to the media scanner and to PreviewAct under
        // key_preview_path.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(path));
        Intent preview = shadowOf(RecordHost.app()).getNextStartedActivity();
        assertEquals(PreviewAct.class.getName(), preview.getComponent().getClassName());
        assertEquals(path, preview.getStringExtra("key_preview_path"));
        // This test destroys its own RecordingService, because tearDown destroys only the floating
        // one.
        service.destroy();
    }

    @Test
    public void recordButtonWithoutPermissionsAsksForThem() {
        // No permissions are granted here, so a click on record opens the fragment tagged
        // permissions and posts no start.
        host = RecordHost.showRecordFrag();
        host.get().findViewById(R.id.iv_fr_record).performClick();
        RecordHost.idle(0);
        assertTrue(events.of(RcmdStartEvent.class).isEmpty());
        assertNotNull(host.get().getSupportFragmentManager().findFragmentByTag("permissions"));
    }
}
