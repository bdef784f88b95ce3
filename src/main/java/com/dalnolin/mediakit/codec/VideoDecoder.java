/*
 * Decodes a list of clips one at a time through a MediaCodec onto an output surface, placing each
 * clip on a shared output timeline. Transcoder drives it. advanceClip swaps in a fresh codec for
 * the next clip and sets ptsOffsetUs from earlier clips' durations, while startTransition first
 * starts a two-second animator. During a transition, the main-thread animator and the drain thread
 * hand frames over through frameAvailable. Meanwhile, the transition effect reads the current
 * clip's tail texture and the animated progress.
 */
package com.dalnolin.mediakit.codec;

import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import com.dalnolin.mediakit.filter.Effect;
import com.dalnolin.mediakit.filter.GlFilterRenderer;
import com.dalnolin.mediakit.log.Logger;
import com.dalnolin.mediakit.transition.TransitionBase;
import com.dalnolin.mediakit.util.MediaUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class VideoDecoder {

    public List<MediaClip> clips = new ArrayList<>();
    public int clipIndex = 0;
    public MediaCodec decoder;
    public boolean decoderStarted;
    public Surface outputSurface;
    public boolean inputEnded;

    public int videoTrackIndex;

    public ValueAnimator animator;
    public TransitionListener callback;

    public MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

    public long lastPresentationUs;
    public long ptsOffsetUs = 0;

    public boolean finished;

    public AtomicBoolean frameAvailable = new AtomicBoolean(false);

    public int[] textures = new int[2];
    public boolean skipNextFrame = false; // Drop the first decoded frame after a transition

    /**
     * The index advances before configuring, since configureDecoder reads clips.get(clipIndex);
     * the old codec is stopped and released first.
     */
    public void advanceClip() {
        clipIndex++;
        if (decoder != null) {
            decoder.stop();
            decoder.release();
        }

        configureDecoder(outputSurface);
        decoder.start();
        // Update ptsOffset based on previous segment's duration
        long segmentOffset = 0;
        // The offset counts every earlier clip's full durationUs plus 2_000_000 for each
        // transition. Clips of 5_000_000 with a transition and 3_000_000 without one put the third
        // clip at 10_000_000.
        for (int i = 0; i < clipIndex; i++) {
            var clip = clips.get(i);
            segmentOffset += clip.durationUs;
            if (((GlFilterRenderer) clip.effect).hasTransition()) segmentOffset += 2_000_000L; // 2 sec animation
        }
        ptsOffsetUs = segmentOffset;
        inputEnded = false;
        if (callback != null)
            callback.onClipChanged(clips.get(clipIndex - 1), clips.get(clipIndex));
    }

    public void startTransition() {
        MediaClip currentClip = clips.get(clipIndex);
        MediaClip nextClip = clips.get(clipIndex + 1);

        // Load first frame of the next video and last frame of the current video
        Bitmap nextBitmap = BitmapFactory.decodeFile(nextClip.cacheDir + "/s_" + nextClip.name + "_head.png");
        Bitmap currBitmap = BitmapFactory.decodeFile(currentClip.cacheDir + "/s_" + currentClip.name + "_tail.png");

        if (nextBitmap != null) {
            textures[0] = MediaUtils.loadTexture(nextBitmap, -1, true);
        }

        if (currBitmap != null) {
            textures[1] = MediaUtils.loadTexture(currBitmap, -1, true);
        }

        // Drive the current clip's effect from the animator
        ((GlFilterRenderer) currentClip.effect).effectUpdater = this::applyTransition;

        // One listener across transitions, or each update would wait once per earlier transition
        animator.removeAllUpdateListeners();
        animator.addUpdateListener(this::waitForFrame);

        new Handler(Looper.getMainLooper()).post(this::startAnimator); // Start ValueAnimator in the main thread
    }

    /**
     * Uses the same sum as advanceClip over all clips, so it counts full durations rather than
     * trimmed ones.
     */
    public long getTotalDurationUs() {
        var result = 0L;
        for (var clip : clips) {
            result += clip.durationUs;
            if (((GlFilterRenderer) clip.effect).hasTransition()) result += 2_000_000L; // 2 sec animation
        }
        return result;
    }

    private void applyTransition(Effect effect) {
        // Gives the transition effect the current clip's tail texture and the animator's value as
        // progress, but only while the animator runs and that texture has loaded.
        if (effect instanceof TransitionBase && animator.isRunning() && textures[1] != -1) {
            var transition = (TransitionBase) effect;
            transition.textureIds[0] = textures[1];
            transition.progress = (Float) animator.getAnimatedValue();
        }
    }

    public void configureDecoder(Surface surface) {
        outputSurface = surface;
        var clip = clips.get(clipIndex);
        var extractor = clip.extractor;
        // Select the last video track
        videoTrackIndex = -1;
        // Every track is scanned, so the last video track wins; with none, videoTrackIndex stays
        // -1.
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            MediaFormat format = extractor.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);
            if (mime != null && mime.startsWith("video/")) {
                videoTrackIndex = i;
            }
        }
        MediaFormat format = clip.extractor.getTrackFormat(videoTrackIndex);
        clip.extractor.selectTrack(videoTrackIndex);
        // Seeking to the previous sync frame can yield frames before startUs, and Transcoder
        // clamps their times.
        clip.extractor.seekTo(clip.startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);

        // Decode without applying the rotation metadata
        if (format.containsKey(MediaFormat.KEY_ROTATION)) {
            format.setInteger(MediaFormat.KEY_ROTATION, 0);
        }
        try {
            decoder = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        decoder.configure(format, surface, null, 0);
    }

    /**
     * Runs on the main thread for each animator update. It raises the flag and blocks until the
     * drain thread has passed the frame on and notified, so the animation advances at the pace
     * frames are consumed.
     */
    private void waitForFrame(ValueAnimator animation) {
        synchronized (frameAvailable) {
            frameAvailable.set(true);
            try {
                frameAvailable.wait();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    private void startAnimator() {
        animator.start();
    }

    public VideoDecoder(List<MediaClip> clips, Logger logger) {
        this.clips.addAll(clips);
        animator = ValueAnimator.ofFloat(0, 1);
        animator.setDuration(2_000);
        // The value stays 0 for the first quarter, then rises linearly: 500 ms into the 2_000 ms
        // run it is still 0, and at 1_000 ms it is 0.25 / 0.75, about 0.33.
        animator.setInterpolator(input -> input < 0.25F ? 0 : (input - 0.25F) / 0.75F);
        animator.setCurrentPlayTime(0);
        Arrays.fill(textures, -1);
    }

    /**
     * Listener for decoded frames, transitions and clip changes
     */
    public interface TransitionListener {
        void onFinished();

        void onTransitionFrame(int textureId, long presentationTimeUs);

        void onFrameTime(long currentTime, boolean isLoop);

        void onClipChanged(MediaClip previousClip, MediaClip currentClip);
    }
}
