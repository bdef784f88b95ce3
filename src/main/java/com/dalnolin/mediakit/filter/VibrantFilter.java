/*
 * Decodes three bitmap resources in the constructor, uploads them as GL textures in onInit, binds
 * each with its sampler uniform and a fixed strength of 1.0 before drawing, unbinds them
 * afterwards and deletes them on release. The value -1 in textureIds marks a slot with no texture,
 * so onInit only fills empty slots and the bind and unbind loops skip them.
 */
package com.dalnolin.mediakit.filter;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;

import com.dalnolin.mediakit.R;
import com.dalnolin.mediakit.util.MediaUtils;

import java.util.Arrays;

/**
 * Applies the vibrant shader with three lookup textures bound to texture units 3 to 5.
 */
public class VibrantFilter extends Effect {

    public Bitmap[] lookupBitmaps = new Bitmap[3];
    public int[] textureIds = new int[3];

    public VibrantFilter(Resources res) {
        super(res, R.raw.base_vert, R.raw.magic_vibrant_frag);
        lookupBitmaps[0] = BitmapFactory.decodeResource(res, R.drawable.records_blowout);
        lookupBitmaps[1] = BitmapFactory.decodeResource(res, R.drawable.overlay_map);
        lookupBitmaps[2] = BitmapFactory.decodeResource(res, R.drawable.vibrant_map);
        Arrays.fill(textureIds, -1);
    }

    @Override
    public void unbindTextures() {
        for(int i = 0; i < textureIds.length; i++){
            if (textureIds[i] != -1) {
                // Slot i maps to unit i + 3, so slot 0 uses GL_TEXTURE3.
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i + 3);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
                // Leaves unit 0 active again after each slot.
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            }
        }
    }

    @Override
    public void applyUniforms() {
        for(int i = 0; i < textureIds.length; i++){
            if (textureIds[i] != -1) {
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i + 3);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIds[i]);
                // Sampler names count from 1, so slot 2 sets inputImageTexture3 to unit 5.
                GLES20.glUniform1i(getUniformLocation("inputImageTexture" + (i + 1)), i + 3);
            }
        }
        GLES20.glUniform1f(getUniformLocation("strength"), 1.0f);
    }

    @Override
    public void release() {
        super.release();
        GLES20.glDeleteTextures(3, textureIds, 0);
    }

    @Override
    public void onInit() {
        super.onInit();
        for (int i = 0; i < textureIds.length; i++) {
            if (textureIds[i] == -1) {
                // Creating a texture needs a current GL context, so it happens here rather than in
                // the constructor where the bitmaps are decoded.
                textureIds[i] = MediaUtils.loadTexture(lookupBitmaps[i], -1, true);
            }
        }
    }

}
