/*
 * Supplies the color distance fragment shader id to TransitionBase, which reads it in onInit and
 * drives it by uProgress.
 */
package com.dalnolin.mediakit.transition;

import android.content.res.Resources;

import com.dalnolin.mediakit.R;

public class ColorDistanceTransition extends TransitionBase {

    public ColorDistanceTransition(Resources resources) {
        super(resources);
    }

    @Override
    public int getShaderResId() {
        return R.raw.transition_color_distance_frag;
    }

}
