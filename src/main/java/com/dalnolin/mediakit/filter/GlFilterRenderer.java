/*
 * Builds an ordered list of effects from a GlFilterConfig and draws each frame through them as a
 * chain. On each frame, draw keeps the non-transition effects and the transitions whose
 * textureIds[0] is set. It renders all but the last into two offscreen framebuffers used in turn,
 * and renders the last into whatever framebuffer the caller had bound. The framebuffers are
 * created lazily at the output size, deleted on size change and release, and rebuilt by the next
 * draw.
 */
package com.dalnolin.mediakit.filter;

import android.content.res.Resources;
import android.opengl.GLES20;
import android.util.Size;

import com.dalnolin.mediakit.config.FilterConfig;
import com.dalnolin.mediakit.render.filter.GlFilterConfig;
import com.dalnolin.mediakit.render.filter.GlFilterType;
import com.dalnolin.mediakit.transition.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * The effect chain a GlFilterConfig asks for: its magic filter, then its transition, each drawn
 * into an offscreen texture that feeds the next; the last one draws into the caller's framebuffer.
 * With no effect it draws the input unchanged. Magic types without a filter class draw unchanged.
 */
public class GlFilterRenderer extends Effect {

    /**
     * Effects in draw order, fixed at construction; types that create has no class for are left
     * out, so the list holds no nulls.
     */
    public final List<Effect> effects = new ArrayList<>();
    /**
     * Called with each effect right before it draws (VideoDecoder feeds transitions through it).
     */
    public Consumer<Effect> effectUpdater;

    /**
     * Two ping-pong targets, where 0 means not yet created. Framebuffer i has fboTextures[i] as
     * its color attachment, and each pair is made together in framebuffer(i) and deleted together
     * in releaseFramebuffers.
     */
    public final int[] framebuffers = {0, 0};
    public final int[] fboTextures = {0, 0};

    /**
     * Only the keys of the config's map matter here; the FilterConfig values are not read. Walking
     * GlFilterType.values() keeps a fixed order whatever the map's iteration order is.
     */
    public GlFilterRenderer(Resources res, GlFilterConfig config) {
        Map<GlFilterType, FilterConfig> configs = config.getConfigs();
        // Enum order puts the magic filter before the transition
        for (GlFilterType type : GlFilterType.values()) {
            if (configs.containsKey(type)) {
                Effect effect = create(res, type);
                if (effect != null) effects.add(effect);
            }
        }
    }

    /**
     * Returns a new effect for each supported type and null for any other type, which the
     * constructor skips.
     */
    private static Effect create(Resources res, GlFilterType type) {
        switch (type) {
            case MAGIC_SKETCH: return new SketchFilter(res);
            case MAGIC_VIBRANT: return new VibrantFilter(res);
            case TRANSITION_BOUNCE: return new BounceTransition(res);
            case TRANSITION_BUFFERFLY_WAVE: return new ButterflyWaveTransition(res);
            case TRANSITION_CIRCLE_OPEN: return new CircleOpenTransition(res);
            case TRANSITION_COLOR_PHASE: return new ColorPhaseTransition(res);
            case TRANSITION_COLOR_DISTANCE: return new ColorDistanceTransition(res);
            case TRANSITION_CROSS_WRAP: return new CrossWarpTransition(res);
            case TRANSITION_CROSS_ZOOM: return new CrossZoomTransition(res);
            case TRANSITION_CUBE: return new CubeTransition(res);
            case TRANSITION_DIRECTION: return new DirectionalTransition(res);
            case TRANSITION_DIRECTION_WRAP: return new DirectionalWarpTransition(res);
            case TRANSITION_DREAMY: return new DreamyTransition(res);
            case TRANSITION_DREAMY_ZOOM: return new DreamyZoomTransition(res);
            case TRANSITION_FADE_COLOR: return new FadeColorTransition(res);
            case TRANSITION_FLUEYE: return new FluEyeTransition(res);
            case TRANSITION_GLITCH_MEMORIES: return new GlitchMemoriesTransition(res);
            case TRANSITION_INVERTED_PAGE_CURL: return new InvertedPageCurlTransition(res);
            case TRANSITION_LINEAR_BLUE: return new LinearBlurTransition(res);
            case TRANSITION_MOSAIC: return new MosaicTransition(res);
            case TRANSITION_PERLIN: return new PerlinTransition(res);
            case TRANSITION_PIXELIZE: return new PixelizeTransition(res);
            case TRANSITION_RADIAL: return new RadialTransition(res);
            case TRANSITION_RIPPLE: return new RippleTransition(res);
            case TRANSITION_SIMPLE_ZOOM: return new SimpleZoomTransition(res);
            case TRANSITION_SQUEEZE: return new SqueezeTransition(res);
            case TRANSITION_STERAO_VIEWER: return new StereoViewerTransition(res);
            case TRANSITION_SWAP: return new SwapTransition(res);
            case TRANSITION_WATER_DROP: return new WaterdropTransition(res);
            case TRANSITION_WINDOW_SLICE: return new WindowSliceTransition(res);
            case TRANSITION_WIPE_RIGHT: return new WipeRightTransition(res);
            default: return null;
        }
    }

    /**
     * True when any created effect is a transition, even one that draw currently skips because it
     * has no second texture.
     */
    public boolean hasTransition() {
        for (Effect effect : effects) {
            if (effect instanceof TransitionBase) return true;
        }
        return false;
    }

    @Override
    public void onInit() {
        super.onInit();
        for (Effect effect : effects) {
            effect.onInit();
        }
    }

    @Override
    public void onSizeChanged(Size outputSize, Size imageSize) {
        super.onSizeChanged(outputSize, imageSize);
        for (Effect effect : effects) {
            effect.onSizeChanged(outputSize, imageSize);
        }
        // The existing textures have the old size, so they are deleted here, and framebuffer()
        // recreates them at the new outputSize on the next draw.
        releaseFramebuffers();
    }

    @Override
    public void draw(int textureId) {
        // If the inherited initialized flag is still unset, the chain initialises itself before
        // drawing.
        if (!initialized) {
            onInit();
        }
        // Rebuilt every frame, so a transition joins the chain once its textureIds[0] is set and
        // drops out when it is back at -1.
        List<Effect> active = new ArrayList<>();
        for (Effect effect : effects) {
            // A transition draws only while it has the other clip's texture
            if (!(effect instanceof TransitionBase) || ((TransitionBase) effect).textureIds[0] != -1) {
                active.add(effect);
            }
        }
        // For example, the config holds only a transition with no second texture yet, so the base
        // Effect draws the input unchanged.
        if (active.isEmpty()) {
            super.draw(textureId);
            return;
        }
        int[] target = new int[1];
        // Saved so the last effect renders into the caller's framebuffer, which need not be the
        // default one.
        GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, target, 0);
        int input = textureId;
        for (int i = 0; i < active.size(); i++) {
            Effect effect = active.get(i);
            boolean last = i == active.size() - 1;
            // Effect i writes into framebuffer i % 2 and reads what effect i - 1 wrote, so no
            // effect samples its own target. With three active effects, effect 0 fills framebuffer
            // 0, effect 1 reads fboTextures[0] into framebuffer 1, and effect 2 reads
            // fboTextures[1] into the saved target.
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, last ? target[0] : framebuffer(i % 2));
            // Runs after the target is bound and just before the effect draws, so values it sets
            // apply to this frame.
            if (effectUpdater != null) effectUpdater.accept(effect);
            effect.draw(input);
            input = fboTextures[i % 2];
        }
    }

    private int framebuffer(int index) {
        // Nothing is created until onSizeChanged has set outputSize; before that, 0 is returned,
        // which binds the default framebuffer.
        if (framebuffers[index] == 0 && outputSize != null) {
            int[] ids = new int[1];
            GLES20.glGenTextures(1, ids, 0);
            fboTextures[index] = ids[0];
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, ids[0]);
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, outputSize.getWidth(), outputSize.getHeight(),
                    0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glGenFramebuffers(1, ids, 0);
            framebuffers[index] = ids[0];
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, ids[0]);
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                    GLES20.GL_TEXTURE_2D, fboTextures[index], 0);
            // Only the texture is unbound; the new framebuffer stays bound, which is the binding
            // draw asks for next anyway.
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        }
        return framebuffers[index];
    }

    private void releaseFramebuffers() {
        for (int i = 0; i < 2; i++) {
            if (framebuffers[i] != 0) {
                // Offset i deletes only entry i of each array, and zeroing both lets
                // framebuffer(i) build a fresh pair later.
                GLES20.glDeleteFramebuffers(1, framebuffers, i);
                GLES20.glDeleteTextures(1, fboTextures, i);
                framebuffers[i] = fboTextures[i] = 0;
            }
        }
    }

    @Override
    public void release() {
        // Releases the inherited resources first, then every effect, then the two framebuffers
        // with their textures.
        super.release();
        for (Effect effect : effects) {
            effect.release();
        }
        releaseFramebuffers();
    }
}
