/*
 * Base for transitions that differ only in their fragment shader: each subclass returns a raw
 * resource id, onInit reads that source into fragmentShader before Effect initializes, and each
 * draw sets uProgress and, when a texture id is stored, binds it to unit 3 as uTexture_1.
 */
package com.dalnolin.mediakit.transition;

import android.content.res.Resources;
import android.opengl.GLES20;

import com.dalnolin.mediakit.filter.Effect;
import com.dalnolin.mediakit.util.MediaUtils;

public abstract class TransitionBase extends Effect {

    public final Resources resources;
    /**
     * Holds one texture id; -1 means none, and then the bind and unbind steps skip it.
     */
    public int[] textureIds = {-1};
    public float progress;

    public abstract int getShaderResId();

    /**
     * Effect gets no shader ids here; the fragment source is filled in later by onInit.
     */
    public TransitionBase(Resources resources) {
        this.resources = resources;
    }

    @Override
    public void unbindTextures() {
        if (textureIds[0] != -1) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        }
    }

    @Override
    public void applyUniforms() {
        GLES20.glUniform1f(getUniformLocation("uProgress"), progress);
        if (textureIds[0] != -1) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIds[0]);
            GLES20.glUniform1i(getUniformLocation("uTexture_1"), 3);
        }
    }

    @Override
    public void onInit() {
        // The fragment shader comes from the subclass and must be loaded before base initialization
        fragmentShader = MediaUtils.readRawResource(resources, getShaderResId());
        super.onInit();
    }

    @Override
    public void release() {
        super.release();
        GLES20.glDeleteTextures(1, textureIds, 0);
    }
}
