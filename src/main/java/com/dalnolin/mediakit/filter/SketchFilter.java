/*
 * Runs a shader pair from raw resources and, before each draw, sends the reciprocal of the image
 * width and height to the uniform singleStepOffset, taking the image size from onSizeChanged.
 */
package com.dalnolin.mediakit.filter;

import android.content.res.Resources;
import android.opengl.GLES20;
import android.util.Size;

import com.dalnolin.mediakit.R;

import java.nio.FloatBuffer;

public class SketchFilter extends Effect {
    public SketchFilter(Resources res) {
        super(res, R.raw.base_vert, R.raw.magic_sketch_frag);
    }

    @Override
    public void applyUniforms() {
        // A 640x480 image gives (0.0015625, 0.00208); imageSize stays null until onSizeChanged has
        // run.
        FloatBuffer fb = FloatBuffer.wrap(new float[]{(1.0f / imageSize.getWidth()), (1.0f / imageSize.getHeight())});
        int handle = getUniformLocation("singleStepOffset");
        GLES20.glUniform2fv(handle, 1, fb);
    }

    public Size imageSize;

    @Override
    public void onSizeChanged(Size outputSize, Size imageSize) {
        super.onSizeChanged(outputSize, imageSize);
        this.imageSize = imageSize;
    }
}
