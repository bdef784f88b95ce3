/*
 * Carries decoded video frames to the output. A decoder renders into inputSurface, the
 * SurfaceTexture callback on its own thread flags the frame, and the GL thread waits with
 * awaitFrame, latches with updateFrame and draws with drawFrame. Rotation, flips and fit or fill
 * are folded into one matrix, rebuilt only when a setter marks it dirty. With a filter set, the
 * external frame is first drawn into an offscreen 2D texture that the filter samples; without one
 * it goes straight to the bound framebuffer. setup must come first, and drawFrame does nothing
 * until setOutputSize.
 */
package com.dalnolin.mediakit.codec;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Size;
import android.view.Surface;

import com.dalnolin.mediakit.filter.Effect;
import com.dalnolin.mediakit.filter.GlFilterRenderer;
import com.dalnolin.mediakit.log.Logger;

/**
 * Receives decoded frames on an external texture (inputSurface) and draws them, rotated, flipped
 * and fitted into the output size, through the filter chain into the current EGL surface. Every
 * GL call must run on the thread whose context is current; setFilter may be called from any thread.
 */
public class FrameQueue implements SurfaceTexture.OnFrameAvailableListener {
    private static final String TAG = "FrameQueue";

    /**
     * uMVPMatrix places the quad (rotation, flips, scale) and uSTMatrix maps its texture
     * coordinates through the SurfaceTexture transform.
     */
    private static final String EXTERNAL_VERTEX_SHADER = ""
            + "uniform mat4 uMVPMatrix;\n"
            + "uniform mat4 uSTMatrix;\n"
            + "attribute vec4 aPosition;\n"
            + "attribute vec4 aTextureCoord;\n"
            + "varying highp vec2 vTextureCoord;\n"
            + "void main() {\n"
            + "  gl_Position = uMVPMatrix * aPosition;\n"
            + "  vTextureCoord = (uSTMatrix * aTextureCoord).xy;\n"
            + "}\n";

    /**
     * Sampling a samplerExternalOES requires the GL_OES_EGL_image_external extension line before
     * anything else.
     */
    private static final String EXTERNAL_FRAGMENT_SHADER = ""
            + "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float;\n"
            + "varying highp vec2 vTextureCoord;\n"
            + "uniform samplerExternalOES sTexture;\n"
            + "void main() {\n"
            + "  gl_FragColor = texture2D(sTexture, vTextureCoord);\n"
            + "}\n";

    public final Effect effect;
    public final Logger logger;
    public final Effect externalEffect;
    /**
     * Rebuilt by updateMatrix; stMatrix is refilled at each updateFrame. Both arrays are read by
     * reference in externalEffect.applyUniforms, so the next draw sees new values.
     */
    public final float[] mvpMatrix = new float[16];
    public final float[] stMatrix = new float[16];

    /**
     * filter is what callers asked for, activeFilter is what drawFrame uses, and retiredFilter is
     * a swapped-out filter awaiting release on the GL thread.
     */
    public GlFilterRenderer filter;
    private GlFilterRenderer activeFilter;
    private GlFilterRenderer retiredFilter;

    public SurfaceTexture surfaceTexture;
    public Surface inputSurface;
    public HandlerThread callbackThread;
    public int textureId = -1;
    /**
     * Both hold 0 until the offscreen target is first needed, and again after releaseFramebuffer.
     */
    public int[] framebuffer = {0};
    public int[] frameTexture = {0};

    public Size inputSize;
    public Size outputSize;
    public int rotation;
    public boolean flipVertical;
    public boolean flipHorizontal;
    /**
     * True: the whole frame is shown (letterbox); false: the output is filled (crop).
     */
    public boolean fitMode = true;
    /**
     * Starts true so the first drawFrame builds the matrix and informs the filter.
     */
    private boolean sizeDirty = true;

    private final Object frameLock = new Object();
    /**
     * Guarded by frameLock: set by the callback thread, cleared by updateFrame on the GL thread.
     */
    private boolean frameAvailable;
    /**
     * Index of the frame drawn but not yet presented, -1 when there is none.
     */
    public int frameIndex = -1;
    public int drawnFrames;

    /**
     * @param effect draws 2D textures to the output when no filter is set.
     */
    public FrameQueue(Effect effect, Logger logger) {
        this.effect = effect;
        this.logger = logger;
        // Sends the two matrices as uniforms on every draw of the external texture.
        externalEffect = new Effect(EXTERNAL_VERTEX_SHADER, EXTERNAL_FRAGMENT_SHADER) {
            @Override
            public void applyUniforms() {
                GLES20.glUniformMatrix4fv(getUniformLocation("uMVPMatrix"), 1, false, mvpMatrix, 0);
                GLES20.glUniformMatrix4fv(getUniformLocation("uSTMatrix"), 1, false, stMatrix, 0);
            }
        };
        // Makes draw bind the frame on the external target instead of GL_TEXTURE_2D.
        externalEffect.textureTarget = GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
        Matrix.setIdentityM(mvpMatrix, 0);
        Matrix.setIdentityM(stMatrix, 0);
    }

    /**
     * Creates the external texture, its SurfaceTexture and inputSurface; needs a current context.
     */
    public void setup() {
        int[] ids = new int[1];
        GLES20.glGenTextures(1, ids, 0);
        textureId = ids[0];
        // External textures allow only linear or nearest filtering and clamp-to-edge wrapping,
        // with no mipmaps.
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);

        // Frame callbacks get their own thread, so a busy main or GL thread never delays them
        callbackThread = new HandlerThread(TAG);
        callbackThread.start();
        surfaceTexture = new SurfaceTexture(textureId);
        // The Handler ties every frame callback to callbackThread's looper.
        surfaceTexture.setOnFrameAvailableListener(this, new Handler(callbackThread.getLooper()));
        inputSurface = new Surface(surfaceTexture);
        // Both programs are compiled here in the current context rather than lazily at the first
        // draw.
        effect.onInit();
        externalEffect.onInit();
        logger.debug(TAG, "setup texture " + textureId);
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        synchronized (frameLock) {
            frameAvailable = true;
            // Wakes any awaitFrame blocked on frameLock.
            frameLock.notifyAll();
        }
    }

    /**
     * Waits up to timeoutMs for a new frame; false when none came.
     */
    public boolean awaitFrame(long timeoutMs) {
        // Uses a wall-clock deadline and rechecks after every wake, since wait may return early or
        // spuriously. For example, with 100 ms and a wake at 30 ms without a frame, it waits about
        // 70 ms more.
        long deadline = System.currentTimeMillis() + timeoutMs;
        synchronized (frameLock) {
            while (!frameAvailable) {
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) return false;
                try {
                    frameLock.wait(left);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag for the caller and reports no frame.
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Latches the newest frame into the external texture.
     */
    public void updateFrame() {
        synchronized (frameLock) {
            // The flag is cleared before latching, so a frame arriving during updateTexImage sets
            // it again and is not missed.
            frameAvailable = false;
        }
        // updateTexImage must run on the thread with the context current. The transform is read
        // afterwards because it can change from frame to frame.
        surfaceTexture.updateTexImage();
        surfaceTexture.getTransformMatrix(stMatrix);
    }

    public void setInputSize(Size size) {
        // Null or equal sizes are ignored, so the matrix and offscreen target are rebuilt only on
        // a real change.
        if (size != null && !size.equals(inputSize)) {
            inputSize = size;
            sizeDirty = true;
        }
    }

    public void setOutputSize(Size size) {
        if (size != null && !size.equals(outputSize)) {
            outputSize = size;
            sizeDirty = true;
        }
    }

    public void setRotation(int rotation) {
        // Unlike the size setters, these mark the matrix dirty even when the value is unchanged.
        this.rotation = rotation;
        sizeDirty = true;
    }

    public void setFlipVertical(boolean flip) {
        flipVertical = flip;
        sizeDirty = true;
    }

    public void setFlipHorizontal(boolean flip) {
        flipHorizontal = flip;
        sizeDirty = true;
    }

    public void setFitMode(boolean fitMode) {
        this.fitMode = fitMode;
        sizeDirty = true;
    }

    /**
     * Takes effect at the next drawFrame, on the GL thread, which also releases the previous one.
     */
    public synchronized void setFilter(GlFilterRenderer filter) {
        this.filter = filter;
    }

    public boolean hasFrame() {
        // True once a frame is drawn, until setFrameIndex is given a negative index.
        return frameIndex >= 0;
    }

    public void setFrameIndex(int index) {
        frameIndex = index;
    }

    /**
     * Draws the latched external frame (textureId -1) or the given 2D texture and marks a frame
     * as drawn.
     */
    public void drawFrame(int textureId) {
        // Switching first lets a new filter set sizeDirty and receive onSizeChanged within this
        // same call.
        switchFilter();
        if (outputSize == null) {
            logger.warning(TAG, "drawFrame before setOutputSize", null);
            // Returns without drawing, and neither frameIndex nor drawnFrames changes.
            return;
        }
        if (sizeDirty) {
            updateMatrix();
            if (activeFilter != null) {
                // The filter gets inputSize as the image size, or outputSize when no input size
                // has been set.
                activeFilter.onSizeChanged(outputSize, inputSize != null ? inputSize : outputSize);
            }
            // The offscreen texture was sized for the old output. Deleting it makes framebuffer()
            // recreate it at the new size on its next use.
            releaseFramebuffer();
            sizeDirty = false;
        }
        GLES20.glViewport(0, 0, outputSize.getWidth(), outputSize.getHeight());
        if (textureId == -1) {
            if (activeFilter == null) {
                // Clearing to opaque black colours whatever the scaled quad leaves uncovered, such
                // as letterbox bars.
                clear();
                externalEffect.draw(this.textureId);
            } else {
                // External frame into a 2D texture first, since the filters sample sampler2D
                int[] target = new int[1];
                // Saves the current binding so the filter draws into that target, not the
                // offscreen one.
                GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, target, 0);
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer());
                clear();
                externalEffect.draw(this.textureId);
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, target[0]);
                // frameTexture already carries rotation, flips and scaling, so the filter only
                // applies its own effect.
                activeFilter.draw(frameTexture[0]);
            }
        } else if (activeFilter != null) {
            // A caller's 2D texture is drawn without the matrix and without clearing.
            activeFilter.draw(textureId);
        } else {
            effect.draw(textureId);
        }
        // Each drawn frame gets the count before the increment: the first gets index 0 and
        // drawnFrames becomes 1.
        frameIndex = drawnFrames++;
    }

    /**
     * Shares the instance lock with setFilter. The old filter is released here because its GL
     * objects must be deleted on the thread with the current context.
     */
    private synchronized void switchFilter() {
        if (filter != activeFilter) {
            retiredFilter = activeFilter;
            activeFilter = filter;
            sizeDirty = true;
        }
        if (retiredFilter != null) {
            retiredFilter.release();
            retiredFilter = null;
        }
    }

    private static void clear() {
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
    }

    /**
     * Rotation, flips and the fit / fill scale of the input inside the output.
     */
    private void updateMatrix() {
        // Example: a 1920x1080 input at rotation 0 into 1080x1920 gives inputRatio 1.778 and
        // outputRatio 0.5625. In fit mode scaleY = 0.5625 / 1.778 = 0.316, so the frame spans the
        // width with bars above and below. With rotation 90, inputRatio is 1080 / 1920 = 0.5625,
        // and the scale stays 1.
        Matrix.setIdentityM(mvpMatrix, 0);
        if (inputSize != null && outputSize != null) {
            boolean turned = rotation % 180 != 0;
            float inputRatio = turned
                    ? (float) inputSize.getHeight() / inputSize.getWidth()
                    : (float) inputSize.getWidth() / inputSize.getHeight();
            float outputRatio = (float) outputSize.getWidth() / outputSize.getHeight();
            float scaleX = 1f;
            float scaleY = 1f;
            // Relational operators bind tighter than ==, so this reads fitMode == (inputRatio >
            // outputRatio). In fill mode the 1.778 vs 0.5625 case takes the else branch: scaleX =
            // 3.16, so the sides spill past the viewport and are cropped.
            if (fitMode == inputRatio > outputRatio) {
                scaleY = outputRatio / inputRatio;
            } else {
                scaleX = inputRatio / outputRatio;
            }
            Matrix.scaleM(mvpMatrix, 0, scaleX, scaleY, 1f);
        }
        // scaleM and rotateM multiply on the right, so vertices are flipped first, then turned by
        // the negative angle, then fit-scaled.
        Matrix.rotateM(mvpMatrix, 0, -rotation, 0f, 0f, 1f);
        Matrix.scaleM(mvpMatrix, 0, flipHorizontal ? -1f : 1f, flipVertical ? -1f : 1f, 1f);
    }

    private int framebuffer() {
        // Created lazily at outputSize; null data allocates storage without uploading pixels.
        if (framebuffer[0] == 0) {
            GLES20.glGenTextures(1, frameTexture, 0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, frameTexture[0]);
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, outputSize.getWidth(), outputSize.getHeight(),
                    0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glGenFramebuffers(1, framebuffer, 0);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer[0]);
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                    GLES20.GL_TEXTURE_2D, frameTexture[0], 0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        }
        return framebuffer[0];
    }

    private void releaseFramebuffer() {
        if (framebuffer[0] != 0) {
            GLES20.glDeleteFramebuffers(1, framebuffer, 0);
            GLES20.glDeleteTextures(1, frameTexture, 0);
            // Zero marks both as absent, so framebuffer() builds them again on its next call.
            framebuffer[0] = frameTexture[0] = 0;
        }
    }

    public void release() {
        if (surfaceTexture != null) {
            // The listener is removed before the texture goes away, so no callback arrives for a
            // released SurfaceTexture.
            surfaceTexture.setOnFrameAvailableListener(null);
            surfaceTexture.release();
            surfaceTexture = null;
        }
        if (inputSurface != null) {
            inputSurface.release();
            inputSurface = null;
        }
        if (callbackThread != null) {
            // quitSafely lets callbacks already queued run before the thread ends.
            callbackThread.quitSafely();
            callbackThread = null;
        }
        // Deleting textures needs the GL context still current on this thread.
        if (textureId != -1) {
            GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
            textureId = -1;
        }
        releaseFramebuffer();
        effect.release();
        externalEffect.release();
        if (activeFilter != null) activeFilter.release();
        activeFilter = null;
        // Clearing filter too means a later switchFilter has nothing to adopt.
        filter = null;
    }
}
