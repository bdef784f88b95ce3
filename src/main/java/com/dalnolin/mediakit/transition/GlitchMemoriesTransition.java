/*
 * Supplies the glitch memories fragment shader id to TransitionBase, which reads it in onInit and
 * drives it by uProgress.
 */
package com.dalnolin.mediakit.transition;

import android.content.res.Resources;

import com.dalnolin.mediakit.R;

public class GlitchMemoriesTransition extends TransitionBase {

    public GlitchMemoriesTransition(Resources resources) {
        super(resources);
    }

    @Override
    public int getShaderResId() {
        return R.raw.transition_glitch_memories_frag;
    }

}
