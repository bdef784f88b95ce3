package com.pd.ScreenRecording.record;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.compat.Compatibility;
import android.content.Context;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;

import com.bratalia.screenrecord.library.RecordUtils;
import com.bratalia.screenrecord.library.recorder.ConfigVideoEncode;
import com.bratalia.screenrecord.library.recorder.MediaRecorderControl;
import com.bratalia.screenrecord.library.recorder.RecordBack;
import com.bratalia.screenrecord.library.recorder.ScreenRecorderManage.RecordingState;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.MediaCodecInfoBuilder;

import java.util.ArrayList;
import java.util.List;

/** The rules recording rests on: encode sizes, the time text, the recorder's states. */
@RunWith(RobolectricTestRunner.class)
public class RecordRulesTest {

    /** Callback names and time texts, in order. */
    private final List<String> heard = new ArrayList<>();
    private final RecordBack.RecordStatusCallbacks callbacks = new RecordBack.RecordStatusCallbacks() {
        public void onReady() { heard.add("ready"); }
        public void onRecordStart() { heard.add("start"); }
        public void onRecordPause() { heard.add("pause"); }
        public void onRecordResume() { heard.add("resume"); }
        public void onRecordStop() { heard.add("stop"); }
        public void onRecordTime(String text) { heard.add(text); }
        public void onError(Exception e) { heard.add("error " + e); }
    };

    @After
    public void tearDown() {
        Compatibility.clearBehaviorChangeDelegate();
    }

    private static MediaCodecInfo.VideoCapabilities encoder(int maxHeight) {
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 4096, maxHeight);
        return MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format)
                .setIsEncoder(true).setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface})
                .build().getVideoCapabilities();
    }

    private static Integer[] size(int resolution, double width, double height, int maxHeight) {
        return RecordUtils.INSTANCE.getWidthAndHeight(resolution, width, height, encoder(maxHeight));
    }

    @Test
    public void encodeSizesFollowPresetsEvenNumbersAndTheHeightCap() {
        // {width, height, start index in the bit rates}
        assertArrayEquals(new Integer[]{720, 1560, 2}, size(1, 1080, 2340, 4096));
        // 480 * 2280 / 1080 = 1013 -> 1024; 1024 / 2.11 = 485 -> even 484
        assertArrayEquals(new Integer[]{484, 1024, 3}, size(3, 1080, 2280, 4096));
        // 540 * 1281 / 720 = 961 -> even 960
        assertArrayEquals(new Integer[]{540, 960, 3}, size(2, 720, 1281, 4096));
        // 2340 is above the encoder's 1920: capped, the width shrinks with it
        assertArrayEquals(new Integer[]{886, 1920, 0}, size(0, 1080, 2340, 1920));
    }

    private MediaRecorderControl readyRecorder() {
        RecordHost.projectionAsTargetSdk();
        MediaProjectionManager manager = (MediaProjectionManager)
                RecordHost.app().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        MediaProjection projection = manager.getMediaProjection(Activity.RESULT_OK, RecordHost.consentData());
        MediaRecorderControl control = new MediaRecorderControl();
        ConfigVideoEncode video = new ConfigVideoEncode(720, 1280, 5000000, 30, 2, 16, "test.avc.encoder",
                MediaFormat.MIMETYPE_VIDEO_AVC, null);
        control.setData(RecordHost.app().getCacheDir() + "/rules.mp4", projection, video, null, callbacks);
        return control;
    }

    @Test
    public void timeTextCountsSecondsIntoMinutes() {
        MediaRecorderControl control = readyRecorder();
        control.startRecord();
        RecordHost.idle(500 + 58 * 1000);
        assertEquals("00:59", heard.get(heard.size() - 1));
        RecordHost.idle(1000);
        assertEquals("01:00", heard.get(heard.size() - 1));
        control.release();
    }

    @Test
    public void stopWorksWhilePausedAndDoesNothingBeforeStart() {
        MediaRecorderControl idle = new MediaRecorderControl();
        idle.stopRecord();
        assertEquals(RecordingState.STOPPED, idle.getRecordStatus());

        MediaRecorderControl control = readyRecorder();
        assertEquals(RecordingState.READY, control.getRecordStatus());
        control.stopRecord();
        assertEquals(RecordingState.READY, control.getRecordStatus());
        control.startRecord();
        control.pauseRecord();
        assertEquals(RecordingState.PAUSED, control.getRecordStatus());
        control.stopRecord();
        assertEquals(RecordingState.STOPPED, control.getRecordStatus());
        assertEquals(List.of("ready", "start", "pause", "stop"), heard);
    }
}
