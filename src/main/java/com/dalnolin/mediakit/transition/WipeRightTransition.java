/*
 * Supplies the wipe right fragment shader id to TransitionBase, which reads it in onInit and
 * drives it by uProgress.
 */
package com.dalnolin.mediakit.transition;

import android.content.res.Resources;

import com.dalnolin.mediakit.R;

public class WipeRightTransition extends TransitionBase {

    public WipeRightTransition(Resources resources) {
        super(resources);
    }

    @Override
    public int getShaderResId() {
        return R.raw.transition_wipe_right_frag;
    }

}
