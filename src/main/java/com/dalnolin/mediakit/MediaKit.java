/*
 * Runs one transcoding job per transcode call on a new thread, and each call cancels the job
 * before it. A Job builds a clip for each item, derives the output video and audio formats, and
 * starts the Transcoder's encoders into a Muxer. From the FrameSink callback, each decoded frame
 * is then drawn through a FrameQueue onto the encoder's input surface. FrameSink and FramePump
 * share an AtomicBoolean and its monitor to hand each presented frame over between threads. The
 * run ends in finish, which deletes the output on cancel or failure and reports one of onCanceled,
 * onFailed or onCompleted through the main handler.
 */
package com.dalnolin.mediakit;

import android.content.Context;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;

import com.dalnolin.mediakit.codec.AudioDecoder;
import com.dalnolin.mediakit.codec.AudioTrack;
import com.dalnolin.mediakit.codec.EglCore;
import com.dalnolin.mediakit.codec.FrameQueue;
import com.dalnolin.mediakit.codec.MediaClip;
import com.dalnolin.mediakit.codec.Muxer;
import com.dalnolin.mediakit.codec.Transcoder;
import com.dalnolin.mediakit.codec.VideoCodecType;
import com.dalnolin.mediakit.codec.VideoDecoder;
import com.dalnolin.mediakit.config.FilterConfig;
import com.dalnolin.mediakit.filter.Effect;
import com.dalnolin.mediakit.filter.GlFilterRenderer;
import com.dalnolin.mediakit.frame.FrameCacheSync;
import com.dalnolin.mediakit.log.DefaultLogger;
import com.dalnolin.mediakit.log.Logger;
import com.dalnolin.mediakit.render.filter.GlFilterConfig;
import com.dalnolin.mediakit.render.filter.GlFilterListener;
import com.dalnolin.mediakit.render.filter.GlFilterType;
import com.dalnolin.mediakit.render.gl.GlMediaItem;
import com.dalnolin.mediakit.util.MediaUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Transcodes media items, one after another, into one MP4 on a background thread: each item's
 * video is decoded, drawn through its filter config and encoded as AVC in the size and bitrate of
 * the first item's EDITOR_COMPRESS config; its sound is re-encoded to AAC. The listener is called
 * on the main thread.
 */
public class MediaKit {
    private static final String TAG = "MediaKit";
    /**
     * Used when the first item has no EDITOR_COMPRESS config; DEFAULT_FRAME_RATE goes into every
     * output video format.
     */
    public static final int DEFAULT_BITRATE = 2_000_000;
    public static final int DEFAULT_FRAME_RATE = 30;
    private static final int AUDIO_BITRATE = 128_000;
    /**
     * How long a released decoder frame may take to reach the frame queue.
     */
    private static final long FRAME_TIMEOUT_MS = 500;

    /**
     * The shared instance.
     */
    public static MediaKit mediaKit;

    public final Context context;
    public final Logger logger = new DefaultLogger();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public GlFilterListener renderListener;
    /**
     * The last job's items and output path.
     */
    public List<GlMediaItem> items;
    public String outputPath;
    public Job job;

    /**
     * Creates the shared instance on the first call, with the application context; later calls
     * return it, whatever context they pass.
     */
    public static MediaKit instance(Context context) {
        if (mediaKit == null) {
            mediaKit = new MediaKit(context.getApplicationContext());
        }
        return mediaKit;
    }

    public MediaKit(Context context) {
        this.context = context;
    }

    public void setRenderListener(GlFilterListener listener) {
        renderListener = listener;
    }

    /**
     * Starts transcoding items into outputPath; a job still running is cancelled first.
     */
    public void transcode(List<GlMediaItem> items, String outputPath) {
        cancel();
        // The list is copied, so changes the caller makes to its own list afterwards do not reach
        // the running job.
        this.items = new ArrayList<>(items);
        this.outputPath = outputPath;
        // The job keeps the render listener set at this moment; a later setRenderListener only
        // affects later jobs.
        job = new Job(this.items, outputPath, renderListener);
        new Thread(job, TAG).start();
    }

    public void cancel() {
        if (job != null) {
            job.cancel();
        }
    }

    /**
     * One transcoding run on its own thread.
     */
    public class Job implements Runnable {
        public final List<GlMediaItem> items;
        public final String outputPath;
        public final GlFilterListener listener;
        /**
         * Both fields are volatile because cancel() runs on the caller's thread while run() reads
         * them on the job thread.
         */
        public volatile boolean cancelled;
        public volatile Transcoder transcoder;

        Job(List<GlMediaItem> items, String outputPath, GlFilterListener listener) {
            this.items = items;
            this.outputPath = outputPath;
            this.listener = listener;
        }

        /**
         * Sets the job's flag and, if a Transcoder exists yet, its flag too; a cancel that comes
         * before the Transcoder exists still reaches it through the copy made right after it is
         * created.
         */
        public void cancel() {
            cancelled = true;
            Transcoder current = transcoder;
            if (current != null) current.cancelled = true;
        }

        @Override
        public void run() {
            List<MediaClip> clips = new ArrayList<>();
            Muxer muxer = null;
            AudioTrack audio = null;
            Transcoder transcoder = null;
            EglCore egl = null;
            FrameQueue queue = null;
            FramePump pump = null;
            Exception failure = null;
            try {
                // An empty list fails here, which ends in onFailed with the output file deleted.
                if (items.isEmpty()) throw new IllegalArgumentException("No media items");
                for (GlMediaItem item : items) {
                    clips.add(createClip(item));
                }
                // Output size and bitrate come only from the first item's config and the first
                // clip, whatever the later items hold.
                MediaFormat videoFormat = videoFormat(configOf(items.get(0)), clips.get(0));
                MediaFormat audioFormat = audioFormat(clips);
                muxer = new Muxer(outputPath);
                // Transcoder.runLoop needs a pipeline even for silent clips (it then finishes at once)
                audio = new AudioTrack(audioFormat, logger);
                transcoder = new Transcoder(audio, logger);
                this.transcoder = transcoder;
                transcoder.cancelled = cancelled;
                transcoder.startEncoding(muxer, videoFormat);
                // startEncoding can return without a started encoder, so the flag is checked and
                // the job fails, naming the rejected format.
                if (!transcoder.videoEncoder.started) {
                    throw new IOException("No encoder takes " + videoFormat);
                }
                // Read back from the format, so this is the even size that videoFormat produced,
                // not the raw config size.
                Size outputSize = new Size(videoFormat.getInteger(MediaFormat.KEY_WIDTH),
                        videoFormat.getInteger(MediaFormat.KEY_HEIGHT));

                egl = new EglCore(transcoder.videoEncoder.inputSurface);
                egl.makeCurrent();
                queue = new FrameQueue(new Effect(), logger);
                queue.setup();
                queue.setOutputSize(outputSize);
                // The queue starts with the first clip's size and filter; onClipChanged switches
                // both for each later clip.
                queue.setInputSize(clips.get(0).size);
                queue.setFilter((GlFilterRenderer) clips.get(0).effect);

                transcoder.startDecoding(clips, queue.inputSurface);
                // The same flag, and its monitor, is shared by FramePump and by both
                // FrameCacheSync instances inside FrameSink.
                AtomicBoolean waitFlag = new AtomicBoolean(false);
                // The pump is started before the decoder callback is installed, so the first
                // handover already has a partner.
                pump = new FramePump(waitFlag);
                pump.start();
                transcoder.videoDecoder.callback = new FrameSink(waitFlag, queue, egl, transcoder, clips);
                // Progress is posted to the main thread, like the other listener calls.
                transcoder.progressListener = progress -> mainHandler.post(() -> {
                    if (listener != null) listener.onProgress(progress);
                });
                primeAudio(audio, muxer);
                transcoder.runLoop();
                // A cancelled run skips stop(); finish then deletes the file.
                if (!cancelled) {
                    muxer.stop();
                }
            } catch (Exception e) {
                failure = e;
            } finally {
                // GL first, while the context and the encoder's surface still exist
                if (pump != null) pump.finish();
                if (queue != null) queue.release();
                if (egl != null) egl.release();
                // Read before transcoder.release(). When a video decoder exists, this block does
                // not release the clips' extractors itself; otherwise it releases each one, which
                // also covers a failure in createClip or before startDecoding.
                boolean decoding = transcoder != null && transcoder.videoDecoder != null;
                if (transcoder != null) transcoder.release();
                if (!decoding) for (MediaClip clip : clips) clip.extractor.release();
                if (audio != null) audio.release();
                if (muxer != null) {
                    try {
                        muxer.release();
                    } catch (RuntimeException e) {
                        // Only the first failure is kept: an error from muxer.release is reported
                        // only if nothing failed earlier.
                        if (failure == null) failure = e;
                    }
                }
            }
            finish(failure);
        }

        private void finish(Exception failure) {
            // Cancellation wins: a cancelled run reports onCanceled even if an exception was also
            // caught.
            if (cancelled || failure != null) {
                // Nothing half-written is left behind
                new File(outputPath).delete();
            }
            if (cancelled) {
                logger.debug(TAG, "cancelled: " + outputPath);
                mainHandler.post(() -> {
                    if (listener != null) listener.onCanceled();
                });
            } else if (failure != null) {
                logger.error(TAG, "transcoding failed: " + outputPath, failure);
                mainHandler.post(() -> {
                    if (listener != null) listener.onFailed(failure);
                });
            } else {
                logger.debug(TAG, "completed: " + outputPath);
                mainHandler.post(() -> {
                    if (listener != null) listener.onCompleted();
                });
            }
        }

        /**
         * Runs the audio side until its format is known, so the muxer gets both tracks when the
         * video format arrives (tracks cannot be added after the start).
         */
        private void primeAudio(AudioTrack audio, Muxer muxer) throws InterruptedException {
            // Waits at most 2 s; the loop also stops once the muxer has the audio format, the
            // audio side has finished, or the job is cancelled.
            long deadline = System.currentTimeMillis() + 2_000;
            while (muxer.audioFormat == null && !audio.isFinished() && !cancelled
                    && System.currentTimeMillis() < deadline) {
                // Sleeps 5 ms only when processAudio made no progress, so steps that did make
                // progress repeat at once.
                if (!audio.processAudio()) Thread.sleep(5);
            }
        }
    }

    private static GlFilterConfig configOf(GlMediaItem item) {
        // A missing config becomes an empty one, so callers can read its configs map without a
        // null check.
        return item.getConfig() != null ? item.getConfig() : new GlFilterConfig.Builder().build();
    }

    /**
     * A clip of the item: its extractor, duration, display size, range, speed and effect chain.
     */
    public MediaClip createClip(GlMediaItem item) throws IOException {
        Uri uri = item.getMediaUri();
        MediaExtractor extractor = new MediaExtractor();
        try {
            // On any failure the extractor is released before the wrapping IOException is thrown.
            extractor.setDataSource(context, uri, null);
        } catch (IOException | RuntimeException e) {
            extractor.release();
            throw new IOException("Cannot read " + uri, e);
        }
        int videoTrack = -1;
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            String mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
            // If several tracks are video, the loop keeps the last one.
            if (mime != null && mime.startsWith("video/")) videoTrack = i;
        }
        if (videoTrack < 0) {
            extractor.release();
            throw new IOException("No video track in " + uri);
        }
        MediaFormat format = extractor.getTrackFormat(videoTrack);
        GlFilterConfig config = configOf(item);
        Map<GlFilterType, FilterConfig> configs = config.getConfigs();

        // The track's own duration is used first; without it, the millisecond duration from
        // MediaUtils is scaled to microseconds.
        long durationUs = format.containsKey(MediaFormat.KEY_DURATION)
                ? format.getLong(MediaFormat.KEY_DURATION)
                : MediaUtils.getDurationMs(context, uri) * 1000L;
        // The size from MediaUtils wins; the track's width and height are used only when it
        // returns null.
        Size size = MediaUtils.getVideoSize(context, uri);
        if (size == null) {
            size = new Size(format.getInteger(MediaFormat.KEY_WIDTH), format.getInteger(MediaFormat.KEY_HEIGHT));
        }
        long startUs = 0;
        long endUs = -1;
        FilterConfig.ClipConfig clipRange = (FilterConfig.ClipConfig) configs.get(GlFilterType.EDITOR_CLIP);
        if (clipRange != null) {
            // The range is clamped to 0 and the duration: 2000 to 15000 ms on a 10 s clip gives
            // 2,000,000 to 10,000,000 us. Without a range, endUs stays -1, meaning up to the end.
            startUs = Math.max(0, clipRange.startMs * 1000L);
            endUs = Math.min(durationUs, clipRange.endMs * 1000L);
        }
        float speed = 1f;
        FilterConfig timeScale = configs.get(GlFilterType.EDITOR_TIMESCALE);
        if (timeScale != null) {
            // The time-scale value is cast to Float and becomes the speed; 2 plays the clip twice
            // as fast.
            speed = (Float) ((FilterConfig.FilterValueConfig<?>) timeScale).value;
        }
        FilterConfig mute = configs.get(GlFilterType.EDITOR_MUTE);
        // A clip has sound only if it has an audio track and EDITOR_MUTE is absent or false.
        boolean hasAudio = AudioDecoder.findAudioTrack(extractor) >= 0
                && !(mute != null && (Boolean) ((FilterConfig.FilterValueConfig<?>) mute).value);
        // The clip's length on the output timeline
        long segmentUs = (long) (((endUs >= 0 ? endUs : durationUs) - startUs) / speed);
        Effect effect = new GlFilterRenderer(context.getResources(), config);
        return new MediaClip(item.getMediaId(), uri, extractor, effect, size, segmentUs, speed, videoTrack,
                true, hasAudio, clipRange != null, speed, startUs, endUs, false, false,
                context.getCacheDir().getPath());
    }

    /**
     * AVC in the EDITOR_COMPRESS size and bitrate; without it the first clip's size at the default
     * bitrate. Sizes are made even, as AVC needs.
     */
    public static MediaFormat videoFormat(GlFilterConfig config, MediaClip first) {
        int width = first.size.getWidth();
        int height = first.size.getHeight();
        int bitrate = DEFAULT_BITRATE;
        // Compress replaces width, height and bitrate together; the first clip's size is not
        // scaled to fit it.
        FilterConfig.CompressParam compress =
                (FilterConfig.CompressParam) config.getConfigs().get(GlFilterType.EDITOR_COMPRESS);
        if (compress != null) {
            width = compress.width;
            height = compress.height;
            bitrate = compress.bitrate;
        }
        // & ~1 clears the lowest bit, so odd sizes round down: 1081 x 1921 becomes 1080 x 1920.
        MediaFormat format = MediaFormat.createVideoFormat(VideoCodecType.AVC.mimeType, width & ~1, height & ~1);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, DEFAULT_FRAME_RATE);
        // One key frame per second; the surface color format matches frames being drawn onto the
        // encoder's input surface rather than queued as buffers.
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        return format;
    }

    /**
     * AAC with the sample rate and channels of the first clip with sound (44.1 kHz stereo when
     * none has sound).
     */
    public static MediaFormat audioFormat(List<MediaClip> clips) {
        int sampleRate = 44100;
        int channels = 2;
        // Only the first clip with sound sets the layout, since the break ends the loop after it;
        // keys that clip lacks keep the defaults.
        for (MediaClip clip : clips) {
            if (!clip.hasAudio) continue;
            MediaFormat source = clip.extractor.getTrackFormat(AudioDecoder.findAudioTrack(clip.extractor));
            if (source.containsKey(MediaFormat.KEY_SAMPLE_RATE)) sampleRate = source.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            if (source.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) channels = source.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            break;
        }
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, channels);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_BIT_RATE, AUDIO_BITRATE);
        return format;
    }

    /**
     * FrameCacheSync's partner: once it has handed a frame to the encoder and waits on the flag,
     * the pump counts the frame, clears the flag and lets the decoder thread go on.
     */
    static class FramePump extends Thread {
        private final AtomicBoolean waitFlag;
        private boolean running = true;
        public int presentedFrames;

        FramePump(AtomicBoolean waitFlag) {
            super("MediaKit-frames");
            this.waitFlag = waitFlag;
        }

        @Override
        public void run() {
            // The pump holds the flag's monitor except while waiting, so each check of the flag
            // happens under the same lock that handOver takes.
            synchronized (waitFlag) {
                while (running) {
                    // A set flag means a FrameCacheSync call is waiting for its frame to be taken,
                    // so the frame is counted, the flag cleared and the waiter woken.
                    if (waitFlag.get()) {
                        presentedFrames++;
                        waitFlag.set(false);
                        waitFlag.notifyAll();
                    }
                    try {
                        // wait() gives up the monitor until handOver or finish notifies; an
                        // interrupt ends the pump.
                        waitFlag.wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }

        /**
         * Clears running and the flag under the lock, so the loop exits on its next wake-up, and
         * wakes anything waiting on the flag; the join gives the pump up to 1 s to end.
         */
        void finish() {
            synchronized (waitFlag) {
                running = false;
                waitFlag.set(false);
                waitFlag.notifyAll();
            }
            try {
                join(1_000);
            } catch (InterruptedException e) {
                // Restores the interrupt status so code further up the job thread can still see
                // it.
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * The video decoder's listener. Frames are released to the queue after onFrameTime, so each
     * call draws the frame released before it and presents it with that frame's time through
     * FrameCacheSync; the last one is presented on onFinished, then the encoder input ends.
     */
    class FrameSink implements VideoDecoder.TransitionListener {
        private final AtomicBoolean waitFlag;
        private final FrameQueue queue;
        private final Transcoder transcoder;
        private final FrameCacheSync frameSync;
        private final FrameCacheSync tailSync;
        private final MediaClip lastClip;
        /**
         * pending marks a frame released to the queue but not yet drawn; pendingUs holds its
         * presentation time.
         */
        private boolean pending;
        private long pendingUs;

        FrameSink(AtomicBoolean waitFlag, FrameQueue queue, EglCore egl, Transcoder transcoder, List<MediaClip> clips) {
            this.waitFlag = waitFlag;
            this.queue = queue;
            this.transcoder = transcoder;
            lastClip = clips.get(clips.size() - 1);
            AtomicBoolean delayed = new AtomicBoolean();
            frameSync = new FrameCacheSync(waitFlag, 0, queue, egl, delayed, clips.get(0), TAG);
            tailSync = new FrameCacheSync(waitFlag, -1, queue, egl, delayed, lastClip, TAG);
        }

        private void drawPending() {
            // On a timeout, the frame is still updated and drawn after a warning, so the run
            // carries on instead of stalling.
            if (!queue.awaitFrame(FRAME_TIMEOUT_MS)) {
                logger.warning(TAG, "frame at " + pendingUs + " us did not arrive", null);
            }
            queue.updateFrame();
            // Draws with -1, where onTransitionFrame passes a texture id.
            queue.drawFrame(-1);
            pending = false;
        }

        /**
         * Runs a FrameCacheSync call holding its lock after waking the pump, so the pump takes
         * the lock only once the call waits.
         */
        private void handOver(Runnable call) {
            // The pump's wait gives up this same monitor, so the woken pump can go on only after
            // call.run() releases it by waiting.
            synchronized (waitFlag) {
                waitFlag.notifyAll();
                call.run();
            }
        }

        private void flushPending() {
            if (pending) {
                // Copied to a local because the lambda needs an effectively final value.
                long frameUs = pendingUs;
                drawPending();
                handOver(() -> frameSync.onFrameTime(frameUs, false));
            }
        }

        @Override
        public void onFrameTime(long presentationTimeUs, boolean isLoop) {
            // Example: calls at 0, 33,333 and 66,666 us. The second call draws and presents the
            // frame at 0, the third the frame at 33,333, and the frame at 66,666 waits for the
            // next call or for onFinished.
            flushPending();
            pending = true;
            pendingUs = presentationTimeUs;
        }

        @Override
        public void onTransitionFrame(int textureId, long presentationTimeUs) {
            // The pending decoder frame is presented first, so it keeps its place before the
            // transition texture.
            flushPending();
            queue.drawFrame(textureId);
            handOver(() -> frameSync.onFrameTime(presentationTimeUs, false));
        }

        @Override
        public void onClipChanged(MediaClip previousClip, MediaClip currentClip) {
            // Flushed before the size and filter change, so the previous clip's last frame is
            // drawn with that clip's settings.
            flushPending();
            queue.setInputSize(currentClip.size);
            queue.setFilter((GlFilterRenderer) currentClip.effect);
        }

        @Override
        public void onFinished() {
            if (pending) {
                // The last frame goes through tailSync, which was built for the last clip, with
                // its time stored on that clip first.
                lastClip.presentationTime = pendingUs;
                drawPending();
                handOver(tailSync::onFinished);
            }
            // End of input is signalled even when no frame is pending, so the encoder can finish
            // its stream.
            transcoder.videoEncoder.codec.signalEndOfInputStream();
        }
    }
}
