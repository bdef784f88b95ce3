/*
 * Supplies the dreamy zoom fragment shader id to TransitionBase, which reads it in onInit and
 * drives it by uProgress.
 */
package com.dalnolin.mediakit.transition;

import android.content.res.Resources;

import com.dalnolin.mediakit.R;

public class DreamyZoomTransition extends TransitionBase {

    public DreamyZoomTransition(Resources resources) {
        super(resources);
    }

    @Override
    public int getShaderResId() {
        return R.raw.transition_dreamy_zoom_frag;
    }

}
