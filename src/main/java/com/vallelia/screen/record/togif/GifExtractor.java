package com.vallelia.screen.record.togif;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.util.Log;

import com.squareup.gifencoder.GifEncoder;
import com.squareup.gifencoder.ImageOptions;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

/**
 * Turns a stretch of a video into an animated GIF: frames are taken with MediaMetadataRetriever at
 * a fixed rate, scaled to fit a box and encoded with gifencoder. encoderVideo works on the
 * calling thread (callers run it off the main thread); cancel() may come from any thread.
 */
public class GifExtractor {
    private static final String TAG = "GifExtractor";

    private volatile boolean mCancelled;
    private MediaMetadataRetriever mRetriever;

    /**
     * Encodes the frames between startMs and endMs (the whole video when endMs is not after
     * startMs) into gifPath.
     *
     * @param fps           frames taken per second of video
     * @param delayCs       how long each GIF frame shows, in hundredths of a second
     * @param width, height the box the frames are scaled down to fit, keeping their aspect ratio
     */
    public void encoderVideo(Context context, String videoPath, String gifPath, long startMs, long endMs,
                             int fps, int delayCs, int width, int height, OnProgressListener listener) {
        File gifFile = new File(gifPath);
        OutputStream out = null;
        boolean finished = false;
        try {
            mRetriever = new MediaMetadataRetriever();
            mRetriever.setDataSource(videoPath);
            if (endMs <= startMs) {
                String duration = mRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                endMs = duration == null ? 0 : Long.parseLong(duration);
            }
            if (endMs <= startMs || fps <= 0) {
                Log.w(TAG, "encoderVideo: nothing to take from " + videoPath);
                listener.onError();
                return;
            }
            long stepMs = Math.max(1, 1000 / fps);
            int total = (int) ((endMs - startMs + stepMs - 1) / stepMs);
            ImageOptions options = new ImageOptions().setDelay(delayCs * 10L, TimeUnit.MILLISECONDS);
            GifEncoder encoder = null;
            int gifWidth = 0;
            int gifHeight = 0;
            listener.onProgress(0);
            for (int i = 0; i < total; i++) {
                if (mCancelled) {
                    closeQuietly(out);
                    out = null;
                    gifFile.delete();
                    listener.onCancel();
                    return;
                }
                long timeMs = startMs + i * stepMs;
                Bitmap frame = mRetriever.getFrameAtTime(timeMs * 1000, MediaMetadataRetriever.OPTION_CLOSEST);
                if (frame != null) {
                    if (encoder == null) {
                        float scale = Math.min(1f, Math.min((float) width / frame.getWidth(), (float) height / frame.getHeight()));
                        gifWidth = Math.max(1, Math.round(frame.getWidth() * scale));
                        gifHeight = Math.max(1, Math.round(frame.getHeight() * scale));
                        out = new BufferedOutputStream(new FileOutputStream(gifFile));
                        // 0: the GIF loops forever.
                        encoder = new GifEncoder(out, gifWidth, gifHeight, 0);
                    }
                    Bitmap scaled = Bitmap.createScaledBitmap(frame, gifWidth, gifHeight, true);
                    int[] pixels = new int[gifWidth * gifHeight];
                    scaled.getPixels(pixels, 0, gifWidth, 0, 0, gifWidth, gifHeight);
                    encoder.addImage(pixels, gifWidth, options);
                } else {
                    Log.d(TAG, "encoderVideo: no frame at " + timeMs + " ms");
                }
                listener.onProgress((i + 1) * 100 / total);
            }
            if (encoder == null) {
                Log.w(TAG, "encoderVideo: no frame could be read from " + videoPath);
                listener.onError();
                return;
            }
            encoder.finishEncoding();
            out.close();
            out = null;
            finished = true;
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "encoderVideo: " + videoPath, e);
            closeQuietly(out);
            out = null;
            gifFile.delete();
            listener.onError();
        } finally {
            closeQuietly(out);
            videoRelease();
        }
        // Reported outside the try, so a failing listener can't turn a written GIF into an error.
        if (finished) {
            listener.onEnd();
        }
    }

    /** Stops a running encoderVideo, which then removes its unfinished file and reports onCancel. */
    public void cancel() {
        mCancelled = true;
    }

    /** Frees the video reader; encoderVideo also does so before it reports the end. */
    public void videoRelease() {
        MediaMetadataRetriever retriever = mRetriever;
        mRetriever = null;
        if (retriever != null) {
            try {
                retriever.release();
            } catch (IOException e) {
                Log.w(TAG, "videoRelease", e);
            }
        }
    }

    private static void closeQuietly(OutputStream out) {
        if (out != null) {
            try {
                out.close();
            } catch (IOException e) {
                Log.w(TAG, "close", e);
            }
        }
    }

    public interface OnProgressListener {
        void onProgress(int percent);

        void onError();

        void onCancel();

        void onEnd();
    }
}
