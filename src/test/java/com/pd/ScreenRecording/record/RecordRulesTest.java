/*
 * Tests the recording library directly, without the service. It covers the encode size RecordUtils
 * picks from a resolution preset and an encoder's height limit, and the time text and states of
 * MediaRecorderControl. Through the MuxerLog shadow of MediaMuxer, it also checks what
 * MediaCodecRecorderControl hands the muxer: tracks, sample times, starts and stops. Every
 * recorder reports to the shared callbacks, which append to heard, so tests assert the order of
 * events in that list. Codec recordings run off the test thread, so those tests poll with waitFor,
 * and the running field lets an @After stop a recording that a failed test left going.
 */
package com.pd.ScreenRecording.record;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.pd.ScreenRecording.list.VideoListJobTest.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.compat.Compatibility;
import android.content.Context;
import android.hardware.display.DisplayManager;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Parcel;

import com.bratalia.screenrecord.library.RecordUtils;
import com.bratalia.screenrecord.library.recorder.ConfigAudioEncode;
import com.bratalia.screenrecord.library.recorder.ConfigVideoEncode;
import com.bratalia.screenrecord.library.recorder.MediaCodecRecorderControl;
import com.bratalia.screenrecord.library.recorder.MediaRecorderControl;
import com.bratalia.screenrecord.library.recorder.RecordBack;
import com.bratalia.screenrecord.library.recorder.ScreenRecorderManage.RecordingState;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaMuxer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The rules recording rests on: encode sizes, the time text, the recorder's states. */
@RunWith(RobolectricTestRunner.class)
public class RecordRulesTest {

    /** Callback names and time texts, in order. */
    private final List<String> heard = new ArrayList<>();
    /**
     * Each callback appends its name, a time text as it is, or "error " plus the exception, so one
     * list shows the order of states, ticks and failures.
     */
    private final RecordBack.RecordStatusCallbacks callbacks = new RecordBack.RecordStatusCallbacks() {
        public void onReady() { heard.add("ready"); }
        public void onRecordStart() { heard.add("start"); }
        public void onRecordPause() { heard.add("pause"); }
        public void onRecordResume() { heard.add("resume"); }
        public void onRecordStop() { heard.add("stop"); }
        public void onRecordTime(String text) { heard.add(text); }
        public void onError(Exception e) { heard.add("error " + e); }
    };

    /**
     * Removes the delegate that readyRecorder and projection() install, so later tests see
     * Robolectric's defaults.
     */
    @After
    public void tearDown() {
        Compatibility.clearBehaviorChangeDelegate();
    }

    /**
     * The width is fixed at 4096 so that, of the encoder's limits, only the height cap varies
     * between cases.
     */
    private static MediaCodecInfo.VideoCapabilities encoder(int maxHeight) {
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 4096, maxHeight);
        return MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format)
                .setIsEncoder(true).setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface})
                .build().getVideoCapabilities();
    }

    /**
     * Returns {width, height, start index in the bit rates}, as the test's comment lays out.
     */
    private static Integer[] size(int resolution, double width, double height, int maxHeight) {
        return RecordUtils.INSTANCE.getWidthAndHeight(resolution, width, height, encoder(maxHeight));
    }

    /**
     * First case: preset 1 gives a width of 720, and 720 * 2340 / 1080 = 1560, already even. In
     * the capped case the width keeps the screen ratio: 1080 * 1920 / 2340 = 886.
     */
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

    /**
     * Uses the fake consent token with the callback-registration change switched off, so
     * getMediaProjection succeeds. The video config is 720x1280 at 5 Mbps and 30 fps, with no
     * audio config; after setData the tests expect READY and one "ready" callback.
     */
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
        // Ticks land at 500 ms and then every second after it. So 500 + 58000 ms holds 59 ticks,
        // giving 00:59, and one more second gives 01:00, which shows 60 seconds rolling into a
        // minute.
        control.startRecord();
        RecordHost.idle(500 + 58 * 1000);
        assertEquals("00:59", heard.get(heard.size() - 1));
        RecordHost.idle(1000);
        assertEquals("01:00", heard.get(heard.size() - 1));
        control.release();
    }

    @Test
    public void stopWorksWhilePausedAndDoesNothingBeforeStart() {
        // A recorder that was never given data reports STOPPED, and stopRecord leaves it so
        // without a callback.
        MediaRecorderControl idle = new MediaRecorderControl();
        idle.stopRecord();
        assertEquals(RecordingState.STOPPED, idle.getRecordStatus());

        MediaRecorderControl control = readyRecorder();
        assertEquals(RecordingState.READY, control.getRecordStatus());
        // Stopping before start keeps READY and adds no "stop" to heard.
        control.stopRecord();
        assertEquals(RecordingState.READY, control.getRecordStatus());
        control.startRecord();
        control.pauseRecord();
        assertEquals(RecordingState.PAUSED, control.getRecordStatus());
        // Stop is accepted straight from PAUSED; no resume is needed first.
        control.stopRecord();
        assertEquals(RecordingState.STOPPED, control.getRecordStatus());
        assertEquals(List.of("ready", "start", "pause", "stop"), heard);
    }

    @Test
    public void stopEndsTheTimeTextAndTheNextRecordingFreesTheFirst() {
        MediaRecorderControl control = readyRecorder();
        control.startRecord();
        // 1500 ms gives two ticks, 00:01 and 00:02. The 3000 ms after stop must add none, which
        // shows that stop ends the timer.
        RecordHost.idle(1500);
        control.stopRecord();
        RecordHost.idle(3000);
        assertEquals(List.of("ready", "start", "00:01", "00:02", "stop"), heard);
        // Keeps the first MediaRecorder, taken from its private field, before setData and the next
        // start replace it.
        MediaRecorder first = ReflectionHelpers.getField(control, "mMediaRecorder");
        control.setData(RecordHost.app().getCacheDir() + "/next.mp4", projection(), VIDEO, null, callbacks);
        control.startRecord();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(first).getState());
        DisplayManager displays = (DisplayManager) RecordHost.app().getSystemService(Context.DISPLAY_SERVICE);
        // The default display plus one virtual display: a third would mean the first recording's
        // display was kept.
        assertEquals(2, displays.getDisplays().length);
        control.release();
    }

    /**
     * Same video settings as readyRecorder, shared by the codec-recorder tests.
     */
    private static final ConfigVideoEncode VIDEO = new ConfigVideoEncode(720, 1280, 5000000, 30, 2, 16,
            "test.avc.encoder", MediaFormat.MIMETYPE_VIDEO_AVC, null);
    /**
     * AAC at 128 kbps, 44100 Hz and one channel, named to match the encoder that addEncoders
     * lists.
     */
    private static final ConfigAudioEncode AUDIO = new ConfigAudioEncode("test.aac.encoder",
            "audio/mp4a-latm", 128000, 44100, 1, 2);

    /**
     * Installs the delegate itself, because the codec tests do not go through readyRecorder.
     */
    private static MediaProjection projection() {
        RecordHost.projectionAsTargetSdk();
        MediaProjectionManager manager = (MediaProjectionManager)
                RecordHost.app().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        return manager.getMediaProjection(Activity.RESULT_OK, RecordHost.consentData());
    }

    /** The muxer as a phone's, noting each track's format, each sample's time, starts and stops. */
    @Implements(MediaMuxer.class)
    public static class MuxerLog extends ShadowMediaMuxer {
        /**
         * Static because Robolectric calls the shadow's static methods from the recorder's
         * threads; copy-on-write lists and volatile fields let the test thread see those writes.
         * codecRecording resets them, since statics outlive a test.
         */
        static final List<Map<String, Object>> tracks = new CopyOnWriteArrayList<>();
        static final List<Long> times = new CopyOnWriteArrayList<>();
        static volatile int starts, stops;
        /** Holds the first track back until it opens. */
        static volatile CountDownLatch gate = new CountDownLatch(0);

        @Implementation
        protected static int nativeAddTrack(long muxer, String[] keys, Object[] values) {
            try {
                // A gate of count 0 does not wait; if the wait times out, the track is added
                // anyway.
                gate.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            Map<String, Object> format = new HashMap<>();
            // Keys and values are parallel arrays, so the same index pairs them; tests then read
            // entries such as "csd-0".
            for (int i = 0; i < keys.length; i++) format.put(keys[i], values[i]);
            tracks.add(format);
            return ShadowMediaMuxer.nativeAddTrack(muxer, keys, values);
        }

        @Implementation
        protected static void nativeWriteSampleData(long muxer, int track, ByteBuffer data, int offset,
                int size, long timeUs, int flags) {
            // Logged before the sample is passed on, so frame() can find its time at the next
            // index.
            times.add(timeUs);
            ShadowMediaMuxer.nativeWriteSampleData(muxer, track, data, offset, size, timeUs, flags);
        }

        @Implementation
        protected static void nativeStart(long muxer) {
            // Only counts; tests wait for starts == 1 to know that the muxer began.
            starts++;
        }

        @Implementation
        protected static void nativeStop(long muxer) {
            stops++;
            ShadowMediaMuxer.nativeStop(muxer);
        }
    }

    /** A microphone that another app holds: it cannot be opened. */
    @Implements(AudioRecord.class)
    public static class BusyMic {
        @Implementation
        protected static int native_get_min_buff_size(int rate, int channels, int format) {
            // Gives a positive minimum size, so the failure comes only from native_setup.
            return 2048;
        }

        @Implementation
        protected int native_setup(Object self, Object attributes, int[] rate, int mask, int indexMask,
                int format, int size, int[] session, Parcel source, long record, int history, int flags) {
            // Returning ERROR leaves the AudioRecord uninitialised, as when the microphone is in
            // use.
            return AudioRecord.ERROR;
        }
    }

    /** The recorder below API 24, started on the encoders a phone lists. */
    private MediaCodecRecorderControl codecRecording(ConfigAudioEncode audio, CountDownLatch gate) {
        // The codec names in VIDEO and AUDIO must be among the listed encoders.
        RecordHost.addEncoders();
        MuxerLog.tracks.clear();
        MuxerLog.times.clear();
        MuxerLog.starts = MuxerLog.stops = 0;
        // Set before startRecord, so that the first addTrack call already waits on this gate.
        MuxerLog.gate = gate;
        MediaCodecRecorderControl codec = new MediaCodecRecorderControl();
        codec.setData(RecordHost.app().getCacheDir() + "/codec.mp4", projection(), VIDEO, audio, callbacks);
        codec.startRecord();
        // Remembered for stopRunningRecording.
        return running = codec;
    }

    private MediaCodecRecorderControl running;

    /** A recording thread left running would hold up the next test's recorder. */
    @After
    public void stopRunningRecording() throws InterruptedException {
        RecordingState state = running == null ? null : running.getRecordStatus();
        // Only a RECORDING or PAUSED recorder still has a thread going; finish stops it and then
        // releases it.
        if (state == RecordingState.RECORDING || state == RecordingState.PAUSED) finish(running);
    }

    private void stop(MediaCodecRecorderControl codec) throws InterruptedException {
        // The stop callback arrives off the test thread. Counting "stop" entries, rather than
        // checking contains, also works when an earlier recording already logged one.
        int stops = Collections.frequency(heard, "stop");
        codec.stopRecord();
        waitFor(() -> Collections.frequency(heard, "stop") > stops);
    }

    private void finish(MediaCodecRecorderControl codec) throws InterruptedException {
        stop(codec);
        codec.release();
    }

    /** One screen frame into the encoder; returns the time the muxer got it at. */
    private static long frame(MediaCodec encoder) throws InterruptedException {
        int before = MuxerLog.times.size();
        // Waits up to 100 ms for an input buffer; the frame is 16 zero bytes queued with time 0.
        // Any other time the muxer logs was therefore set by the recorder.
        int index = encoder.dequeueInputBuffer(100000);
        encoder.getInputBuffer(index).put(new byte[16]);
        encoder.queueInputBuffer(index, 0, 16, 0, 0);
        waitFor(() -> MuxerLog.times.size() > before);
        return MuxerLog.times.get(before);
    }

    @Test
    @Config(shadows = MuxerLog.class)
    public void codecRecorderStopEndsTheTimeTextAndTheNextRecordingFreesTheFirst() throws Exception {
        MediaCodecRecorderControl codec = codecRecording(null, new CountDownLatch(0));
        // Waits for the muxer to start before counting ticks, since recording begins off the test
        // thread.
        waitFor(() -> MuxerLog.starts == 1);
        RecordHost.idle(1500);
        stop(codec);
        RecordHost.idle(3000);
        // Starts a second recording on the same control. The single muxer stop shows that the
        // first file was finished once.
        codec.setData(RecordHost.app().getCacheDir() + "/next.mp4", projection(), VIDEO, null, callbacks);
        assertEquals(1, MuxerLog.stops);
        codec.startRecord();
        RecordHost.idle(1500);
        finish(codec);
        // Both recordings produce the same sequence, so the second one's timer starts again from
        // 00:01.
        assertEquals(List.of("ready", "start", "00:01", "00:02", "stop", "ready", "start", "00:01", "00:02",
                "stop"), heard);
    }

    @Test
    @Config(shadows = MuxerLog.class)
    public void codecRecorderCutsEveryPauseOutOfTheTimestamps() throws Exception {
        MediaCodecRecorderControl codec = codecRecording(null, new CountDownLatch(0));
        waitFor(() -> MuxerLog.starts == 1);
        // The screen encoder is reached through two private fields, mScreenRecorder and then
        // mEncoder.
        MediaCodec encoder = ReflectionHelpers.getField(ReflectionHelpers.getField(codec, "mScreenRecorder"),
                "mEncoder");
        long last = frame(encoder);
        // Two pauses of one second each. Each time, the next sample must be under 500000 µs after
        // the last one; keeping the pause would give a gap of about 1000000 µs.
        for (int pause = 0; pause < 2; pause++) {
            codec.pauseRecord();
            Thread.sleep(1000);
            codec.resumeRecord();
            long next = frame(encoder);
            assertTrue("after pause " + pause + ": " + (next - last) + " µs", next - last < 500000);
            last = next;
        }
        finish(codec);
    }

    @Test
    @Config(shadows = MuxerLog.class)
    public void codecRecorderGivesTheAudioTrackItsCodecData() throws Exception {
        MediaCodecRecorderControl codec = codecRecording(AUDIO, new CountDownLatch(0));
        waitFor(() -> MuxerLog.starts == 1);
        // AAC LC, 44100 Hz, one channel
        assertEquals(ByteBuffer.wrap(new byte[]{0x12, 0x08}), MuxerLog.tracks.get(1).get("csd-0"));
        finish(codec);
    }

    @Test
    @Config(shadows = {MuxerLog.class, BusyMic.class})
    public void busyMicrophoneRecordsTheScreenWithoutAudio() throws Exception {
        shadowOf(RecordHost.app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        RecordHost.addEncoders();
        // Even with the permission granted, the busy microphone gives no audio config.
        assertNull(RecordUtils.INSTANCE.getAudioEncodeConfig(RecordHost.app(), true));
        // taken after that check: the video track waits until the recorder has met the microphone
        CountDownLatch micTried = new CountDownLatch(1);
        // A gate of count 1 holds the video track until the microphone error is heard; counting
        // down then lets the muxer start with video alone.
        MediaCodecRecorderControl codec = codecRecording(AUDIO, micTried);
        waitFor(() -> heard.stream().anyMatch(h -> h.startsWith("error")));
        micTried.countDown();
        waitFor(() -> MuxerLog.starts == 1);
        // Only the video track reached the muxer.
        assertEquals(1, MuxerLog.tracks.size());
        finish(codec);
    }
}
