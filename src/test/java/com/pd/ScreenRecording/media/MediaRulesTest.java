/*
 * Tests the MediaKit building blocks that the compress and player screens rely on, using
 * Robolectric's shadow codecs, extractor and muxer. Pass-through codecs copy their input unchanged
 * and the shadow muxer writes sample bytes in order, so a written file can be compared byte for
 * byte with what went in. The cases cover the muxer buffering samples until the video format is
 * known, the audio decode-encode pipeline, filter config and renderer chaining, handover of
 * transition frames between threads, per-item control of the merged player, clip duration, and
 * file size formatting. tearDown clears the shadow codec and extractor registries so codecs and
 * tracks added in one test do not reach the next.
 */
package com.pd.ScreenRecording.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.res.Resources;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.util.Size;

import com.dalnolin.mediakit.codec.AudioDecoder;
import com.dalnolin.mediakit.codec.AudioTrack;
import com.dalnolin.mediakit.codec.MediaClip;
import com.dalnolin.mediakit.codec.Muxer;
import com.dalnolin.mediakit.codec.SampleType;
import com.dalnolin.mediakit.codec.Transcoder;
import com.dalnolin.mediakit.codec.VideoDecoder;
import com.dalnolin.mediakit.filter.GlFilterRenderer;
import com.dalnolin.mediakit.filter.SketchFilter;
import com.dalnolin.mediakit.log.DefaultLogger;
import com.dalnolin.mediakit.render.filter.GlFilterConfig;
import com.dalnolin.mediakit.render.gl.GlMediaItem;
import com.dalnolin.mediakit.render.gl.GlMergeVideoView;
import com.dalnolin.mediakit.transition.CubeTransition;
import com.pd.ScreenRecording.util.file.FileSizeUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.concurrent.atomic.AtomicInteger;

import static com.dalnolin.mediakit.render.filter.GlFilterType.*;

/** Rules the compress and player jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class MediaRulesTest {
    private static final String AVC = MediaFormat.MIMETYPE_VIDEO_AVC;
    private static final String AAC = MediaFormat.MIMETYPE_AUDIO_AAC;

    @After
    public void tearDown() {
        ShadowMediaCodec.clearCodecs();
        ShadowMediaExtractor.reset();
    }

    /** Codecs that hand their input on unchanged. */
    private static ShadowMediaCodec.CodecConfig passThrough() {
        // Input and output buffers of 1024 bytes each; the callback copies the whole input buffer
        // to the output.
        return new ShadowMediaCodec.CodecConfig(1024, 1024, (in, out) -> out.put(in));
    }

    private static MediaCodec.BufferInfo info(int size, long timeUs) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        // Offset 0 and no flags; only the size and timestamp vary per sample.
        info.set(0, size, timeUs, 0);
        return info;
    }

    private static ByteBuffer bytes(String text) {
        return ByteBuffer.wrap(text.getBytes(StandardCharsets.US_ASCII));
    }

    private static File file(String name) {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
    }

    @Test
    public void muxerBuffersSamplesUntilTheVideoFormatThenWritesThemInOrder() throws Exception {
        ShadowMediaCodec.addEncoder(AVC, passThrough());
        File output = file("mux.mp4");
        Muxer muxer = new Muxer(output.getPath());
        Transcoder transcoder = new Transcoder(null, new DefaultLogger());
        // Starting the encoder registers the video format with the muxer, but the muxer stays
        // stopped until the encoder emits its output format.
        transcoder.startEncoding(muxer, MediaFormat.createVideoFormat(AVC, 320, 240));
        // The audio format is set before any sample, so the muxer can add the audio track as soon
        // as the video format arrives.
        muxer.setOutputFormat(SampleType.AUDIO, MediaFormat.createAudioFormat(AAC, 44100, 1));

        muxer.writeSampleData(SampleType.AUDIO, bytes("aaaa"), info(4, 0));
        muxer.writeSampleData(SampleType.VIDEO, bytes("vvvvvv"), info(6, 0));
        assertFalse(muxer.started);
        assertEquals(2, muxer.sampleInfoList.size());
        // Both early samples sit in one buffer: 4 audio bytes followed by 6 video bytes, 10 in
        // all, with one info per sample.
        assertEquals(10, muxer.byteBuffer.position());

        // The encoder's first output is its format: tracks are added, the muxer starts and the
        // buffered samples go out in the order they came
        assertTrue(transcoder.drainOutputs());
        assertTrue(muxer.started);
        // The video track is added first, so it gets index 0 and audio gets 1.
        assertEquals(0, muxer.videoTrackIndex);
        assertEquals(1, muxer.audioTrackIndex);
        assertTrue(muxer.sampleInfoList.isEmpty());
        muxer.writeSampleData(SampleType.AUDIO, bytes("bb"), info(2, 100));
        muxer.stop();
        muxer.release();
        transcoder.release();
        // The shadow muxer writes raw sample bytes, so the file is the buffered 4 + 6 bytes
        // followed by the 2 written after start.
        assertEquals("aaaavvvvvvbb", new String(Files.readAllBytes(output.toPath()), StandardCharsets.US_ASCII));
    }

    @Test
    public void audioPipelineReencodesAShortClipIntoTheMuxer() throws Exception {
        for (String mime : new String[]{AVC, AAC}) {
            ShadowMediaCodec.addDecoder(mime, passThrough());
            ShadowMediaCodec.addEncoder(mime, passThrough());
        }
        byte[] sound = new byte[3000];
        // A changing byte pattern, so a reordered, dropped or repeated chunk would change the file
        // and fail the byte comparison.
        for (int i = 0; i < sound.length; i++) sound[i] = (byte) (i * 7);
        DataSource source = DataSource.toDataSource("clip-with-sound");
        ShadowMediaExtractor.addTrack(source, MediaFormat.createAudioFormat(AAC, 44100, 1), sound);
        MediaExtractor extractor = new MediaExtractor();
        extractor.setDataSource("clip-with-sound");
        // The clip spans 1,000,000 µs at 320x240; its filter renderer is built from an empty
        // config.
        MediaClip clip = new MediaClip("clip", Uri.parse("clip-with-sound"), extractor,
                new GlFilterRenderer(RuntimeEnvironment.getApplication().getResources(), new GlFilterConfig.Builder().build()),
                new Size(320, 240), 1_000_000, 1f, 0, true, true, false, 1f, 0, -1, false, false, "");

        File output = file("sound.mp4");
        Muxer muxer = new Muxer(output.getPath());
        AudioTrack audio = new AudioTrack(MediaFormat.createAudioFormat(AAC, 44100, 1), new DefaultLogger());
        Transcoder transcoder = new Transcoder(audio, new DefaultLogger());
        transcoder.startEncoding(muxer, MediaFormat.createVideoFormat(AVC, 320, 240));
        // The decoding side as Transcoder.startDecoding joins it (the shadow extractor selects
        // one track only, so the video decoder is left out)
        audio.decoder = new AudioDecoder(Collections.singletonList(clip), audio.logger);
        // configure builds the codec and start is called on it directly, doing by hand what the
        // decoding side would do.
        audio.decoder.configure();
        audio.decoder.codec.start();
        audio.decoder.started = true;
        audio.decoderOutput = audio.decoder.output;

        // Sound decoded before the muxer starts is buffered, the rest goes straight in
        for (int i = 0; i < 100 && muxer.audioFormat == null; i++) audio.processAudio();
        // With the muxer stopped, this call still makes progress, since its output is held in the
        // muxer's buffer.
        assertTrue(audio.processAudio());
        // Draining the video encoder produces its format, which starts the muxer and flushes the
        // buffered audio.
        transcoder.drainOutputs();
        assertTrue(muxer.started);
        for (int i = 0; i < 200 && !audio.isFinished(); i++) audio.processAudio();
        assertTrue(audio.isFinished());
        // Once finished, processAudio reports no more work.
        assertFalse(audio.processAudio());

        muxer.stop();
        muxer.release();
        audio.release();
        transcoder.release();
        assertEquals(1, muxer.audioTrackIndex);
        // Pass-through codecs leave the 3,000 bytes unchanged, so the file matches the source
        // exactly.
        assertArrayEquals(sound, Files.readAllBytes(output.toPath()));

        // Without sound in any clip nothing is decoded and the pipeline is finished at once
        MediaClip silent = new MediaClip("silent", clip.uri, extractor, clip.effect, clip.size, 1_000_000, 1f, 0,
                true, false, false, 1f, 0, -1, false, false, "");
        AudioTrack none = new AudioTrack(MediaFormat.createAudioFormat(AAC, 44100, 2), new DefaultLogger());
        none.decoder = new AudioDecoder(Collections.singletonList(silent), none.logger);
        none.decoder.configure();
        // configure marks the decoder started without a codec to run, so the track counts as
        // finished immediately.
        assertTrue(none.decoder.started);
        assertTrue(none.isFinished());
    }

    @Test
    public void filterConfigKeepsOneMagicAndOneTransitionAndTheRendererChainsThem() {
        // Each setter keeps only its latest value, so SKETCH replaces VIBRANT and CUBE replaces
        // BOUNCE.
        GlFilterConfig.Builder builder = new GlFilterConfig.Builder()
                .setMagic(MAGIC_VIBRANT).setMagic(MAGIC_SKETCH)
                .setTransition(TRANSITION_BOUNCE).setTransition(TRANSITION_CUBE)
                .setCompress(640, 360, 3_000_000);
        // Each setter accepts only its own category: a transition as magic, or a magic or editor
        // type as transition, throws IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> builder.setMagic(TRANSITION_SWAP));
        assertThrows(IllegalArgumentException.class, () -> builder.setTransition(MAGIC_SKETCH));
        assertThrows(IllegalArgumentException.class, () -> builder.setTransition(EDITOR_CLIP));
        GlFilterConfig config = builder.build();
        // The config maps each chosen type to its settings; compress is kept alongside the two
        // effects.
        assertEquals(EnumSet.of(MAGIC_SKETCH, TRANSITION_CUBE, EDITOR_COMPRESS), config.getConfigs().keySet());

        Resources res = RuntimeEnvironment.getApplication().getResources();
        GlFilterRenderer renderer = new GlFilterRenderer(res, config);
        // Only the magic and the transition become effects, in that order; the compress entry adds
        // none.
        assertEquals(2, renderer.effects.size());
        assertTrue(renderer.effects.get(0) instanceof SketchFilter);
        // The sketch effect's fragment shader is loaded from resources and must contain its
        // singleStepOffset uniform.
        assertTrue(renderer.effects.get(0).fragmentShader.contains("singleStepOffset"));
        assertTrue(renderer.effects.get(1) instanceof CubeTransition);
        assertTrue(renderer.hasTransition());
        assertFalse(new GlFilterRenderer(res, new GlFilterConfig.Builder().setMagic(MAGIC_SKETCH).build()).hasTransition());
    }

    @Test
    public void eachTransitionFrameIsHandedOverOnceWhateverTheTransitionsBefore() throws Exception {
        GlFilterRenderer cube = new GlFilterRenderer(RuntimeEnvironment.getApplication().getResources(),
                new GlFilterConfig.Builder().setTransition(TRANSITION_CUBE).build());
        // Null uri and extractor are enough here because only the transition animator is driven.
        MediaClip clip = new MediaClip("clip", null, null, cube, new Size(320, 240), 1_000_000, 1f, 0,
                true, false, false, 1f, 0, -1, false, false, file("").getPath());
        VideoDecoder decoder = new VideoDecoder(Arrays.asList(clip, clip, clip), new DefaultLogger());
        // A transition is started at clip 0 and again at clip 1; the second must replace the first
        // instead of adding another frame consumer.
        decoder.startTransition();
        decoder.clipIndex = 1;
        decoder.startTransition();
        // Stands in for drainOutputs: hands over each frame the animator waits for
        AtomicInteger handed = new AtomicInteger();
        // Under the frameAvailable lock, each raised flag is cleared, counted and answered with
        // notifyAll, which releases the animator waiting for that frame.
        Thread drain = new Thread(() -> {
            while (!Thread.currentThread().isInterrupted()) {
                synchronized (decoder.frameAvailable) {
                    if (decoder.frameAvailable.getAndSet(false)) {
                        handed.incrementAndGet();
                        decoder.frameAvailable.notifyAll();
                    }
                }
            }
        });
        drain.start();
        // Setting the play time runs the animation update on this thread and blocks until the
        // drain thread takes the frame.
        decoder.animator.setCurrentPlayTime(1_000);
        drain.interrupt();
        // Exactly one handover, even though startTransition was called twice.
        assertEquals(1, handed.get());
    }

    @Test
    public void aMediaIdReachesItsOwnItemInThePlayer() throws Exception {
        // The view needs an attached host activity before the GL renderer can build a player.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        GlMergeVideoView view = new GlMergeVideoView(host);
        host.setContentView(view);
        view.setMediaSource(Arrays.asList(
                new GlMediaItem("a", Uri.parse(MediaJobsTest.video("a.mp4", 10_000, 16).getPath()), null, null, null),
                new GlMediaItem("b", Uri.parse(MediaJobsTest.video("b.mp4", 10_000, 16).getPath()), null, null, null)));
        view.renderer.onSurfaceCreated(null, null);
        MediaJobsTest.waitFor(() -> view.player != null);
        view.seekTo("b", 1_500);
        // Seeking by id moves only item b; a stays at 0.
        assertEquals(1_500, view.getCurrentPosition("b"));
        assertEquals(0, view.getCurrentPosition("a"));
        view.removeMediaSource("b");
        assertEquals(1, view.player.getMediaItemCount());
        // Removing b leaves a single item, still identified as a.
        assertEquals("a", view.player.getMediaItemAt(0).mediaId);
    }

    @Test
    public void durationIsTheClipRangeCappedAtTheFileLength() throws Exception {
        File video = MediaJobsTest.video("range.mp4", 10_000, 16);
        GlMergeVideoView view = new GlMergeVideoView(RuntimeEnvironment.getApplication());
        view.setMediaSource(new GlMediaItem("a", Uri.parse(video.getPath()), null, null,
                new GlFilterConfig.Builder().setClipRange(2_000, 6_000).build()));
        // A clip range of 2,000 to 6,000 ms gives a duration of 4,000.
        assertEquals(4_000, view.getDuration("a"));
        view.setFilter("a", new GlFilterConfig.Builder().setClipRange(2_000, 15_000).build());
        // An end of 15,000 ms is capped at the 10,000 ms file length, so 10,000 − 2,000 = 8,000.
        assertEquals(8_000, view.getDuration("a"));
        view.setFilter("a", new GlFilterConfig.Builder().build());
        assertEquals(10_000, view.getDuration("a"));
        // An id with no media source returns -1.
        assertEquals(-1, view.getDuration("unknown"));
    }

    @Test
    public void fileSizesAreFormattedPerUnitAndTheEstimateFollowsTheBitrate() throws Exception {
        FileSizeUtil sizes = FileSizeUtil.INSTANCE;
        assertEquals("0B", sizes.formatFileSize(0));
        // Sizes below 1024 stay in whole bytes; from 1024 up they use the next unit with two
        // decimals.
        assertEquals("1023B", sizes.formatFileSize(1023));
        assertEquals("1.00KB", sizes.formatFileSize(1024));
        assertEquals("1.50MB", sizes.formatFileSize(1024 * 1024 * 3 / 2));
        // The long literal keeps 2 × 2^30 from overflowing int.
        assertEquals("2.00GB", sizes.formatFileSize(2L * 1024 * 1024 * 1024));

        File dir = file("sizes");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "a"))) {
            out.write(new byte[1024]);
        }
        try (FileOutputStream out = new FileOutputStream(new File(dir, "b"))) {
            out.write(new byte[512]);
        }
        // A directory is measured as the sum of its files: 1024 + 512 = 1536 bytes, or 1.50KB.
        assertEquals("1.50KB", sizes.getAutoFileOrFilesSize(dir.getPath()));
        assertEquals("512B", sizes.getAutoFileOrFilesSize(new File(dir, "b").getPath()));
        // A path that does not exist measures 0B.
        assertEquals("0B", sizes.getAutoFileOrFilesSize(file("missing").getPath()));

        // 1 Mbit/s (2^20 bits) for 8 s is 1 MB; a 0 duration is read from the file
        assertEquals("1.00", sizes.calcVideoSize(8_000, null, 1_048_576L));
        File video = MediaJobsTest.video("timed.mp4", 16_000, 16);
        // With duration 0, the 16,000 ms read from the file's metadata gives 1,048,576 × 16 / 8 =
        // 2 MB.
        assertEquals("2.00", sizes.calcVideoSize(0, video.getPath(), 1_048_576L));
    }
}
