/*
 * Blocks the decoder's callback thread to push a ready cached frame to an EGL surface, then waits
 * until another thread notifies on the shared waitFlag. The sign of cacheTime picks the path: zero
 * or above flushes from onFrameTime and also arms delayedFlag on the main thread, while below zero
 * flushes only from onFinished. Both paths run under waitFlag's monitor, reset the frame index to
 * -1, stamp a presentation time, swap buffers, raise waitFlag and wait.
 */
package com.dalnolin.mediakit.frame;

import android.opengl.EGLExt;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.dalnolin.mediakit.codec.EglCore;
import com.dalnolin.mediakit.codec.FrameQueue;
import com.dalnolin.mediakit.codec.MediaClip;
import com.dalnolin.mediakit.codec.VideoDecoder;

import java.util.concurrent.atomic.AtomicBoolean;

// 解码同步类
public final class FrameCacheSync implements VideoDecoder.TransitionListener {

    public final AtomicBoolean waitFlag;
    public final long cacheTime;
    public final FrameQueue frameQueue;
    public final EglCore eglCore;
    public final AtomicBoolean delayedFlag;

    public final MediaClip clip;
    public final String tag;

    public FrameCacheSync(AtomicBoolean waitFlag, long cacheTime, FrameQueue frameQueue,
                          EglCore eglCore, AtomicBoolean delayedFlag, MediaClip clip, String tag) {
        this.waitFlag = waitFlag;
        this.cacheTime = cacheTime;
        this.frameQueue = frameQueue;
        this.eglCore = eglCore;
        this.delayedFlag = delayedFlag;
        this.clip = clip;
        this.tag = tag;
    }

    @Override
    public void onFrameTime(long presentationTimeUs, boolean isLoop) {
        synchronized (waitFlag) {
            if (cacheTime >= 0) {
                if (!isLoop && frameQueue.hasFrame()) {
                    frameQueue.setFrameIndex(-1);
                    // The EGL extension takes nanoseconds, so the microsecond timestamp is scaled
                    // by 1000, e.g. 33,333 us becomes 33,333,000 ns.
                    EGLExt.eglPresentationTimeANDROID(eglCore.eglDisplay, eglCore.eglSurface, presentationTimeUs * 1000L);
                    eglCore.swapBuffers();
                    waitFlag.set(true);
                    try {
                        // wait() releases the waitFlag monitor, so this callback thread stays
                        // blocked until some other thread locks waitFlag and calls notify; an
                        // interrupt surfaces as a RuntimeException.
                        waitFlag.wait();
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                }
                // Posted on every onFrameTime call while cacheTime is not negative, looping or
                // not; the delay shrinks with speed, e.g. speed 2 gives 1000f / 2 = 500 ms, and
                // speed 0 gives Infinity, which casts to Long.MAX_VALUE.
                new Handler(Looper.getMainLooper()).postDelayed(() -> delayedFlag.set(true), (long) (1000f / clip.speed));
            }
        }
    }

    @Override
    public void onClipChanged(MediaClip previousClip, MediaClip currentClip) {

    }

    @Override
    public void onFinished() {
        synchronized (waitFlag) {
            if (cacheTime < 0) {
                if (frameQueue.hasFrame()) {
                    Log.d("dev_user", "################## cache frame ex2: " + tag);
                    frameQueue.setFrameIndex(-1);
                    // Unlike onFrameTime, the stamp comes from the clip rather than from a decoder
                    // timestamp.
                    eglCore.setPresentationTime(clip.presentationTime);
                    eglCore.swapBuffers();
                    waitFlag.set(true);
                    try {
                        waitFlag.wait();
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        }
    }

    @Override
    public void onTransitionFrame(int textureId, long presentationTimeUs) {

    }
}
