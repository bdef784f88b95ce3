/*
 * Supplies the bounce fragment shader id to TransitionBase, which loads it in onInit and feeds it
 * uProgress.
 */
package com.dalnolin.mediakit.transition;

import android.content.res.Resources;

import com.dalnolin.mediakit.R;

public class BounceTransition extends TransitionBase {

    public BounceTransition(Resources resources) {
        super(resources);
    }

    @Override
    public int getShaderResId() {
        return R.raw.transition_bounce_frag;
    }

}
