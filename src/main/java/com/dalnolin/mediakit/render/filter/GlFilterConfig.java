/*
 * Collects per-effect settings keyed by GlFilterType through a fluent builder and freezes them
 * into a GlFilterConfig. Each setter wraps its arguments in a FilterConfig subtype or value holder
 * and replaces any earlier entry for the same key, so the last call wins. Transition and magic
 * effects are grouped by enum ordinal ranges, and the builder keeps at most one entry from each
 * group.
 */
package com.dalnolin.mediakit.render.filter;

import com.dalnolin.mediakit.config.FilterConfig;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import static com.dalnolin.mediakit.render.filter.GlFilterType.*;

public class GlFilterConfig {

    public final Map<GlFilterType, FilterConfig> configs = new HashMap<>();

    /**
     * putAll copies the builder's entries into this instance's own map, so later builder calls do
     * not change a built config; the FilterConfig values themselves are shared, not copied.
     */
    private GlFilterConfig(Map<GlFilterType, FilterConfig> configs) {
        this.configs.putAll(configs);
    }

    /**
     * Returns the live map, not a copy, so callers can change this config's entries.
     */
    public Map<GlFilterType, FilterConfig> getConfigs() {
        return configs;
    }

    public final static class Builder {
        public final Map<GlFilterType, FilterConfig> configs = new HashMap<>();

        public GlFilterConfig build() {
            return new GlFilterConfig(configs);
        }

        public Builder setCompress(int width, int height, int bitrate) {
            FilterConfig.CompressParam cp = new FilterConfig.CompressParam(width, height, bitrate);
            configs.put(EDITOR_COMPRESS, cp);
            return this;
        }

        public Builder setFitMode(boolean fitMode) {
            configs.put(EDITOR_FITMODE, new FilterConfig.FilterValueConfig<>(fitMode));
            return this;
        }

        public Builder setCropRect(int x, int y, int width, int height) {
            FilterConfig.CropConfig crop = new FilterConfig.CropConfig(x, y, width, height);
            configs.put(EDITOR_CROP, crop);
            return this;
        }

        public Builder setFlipHorizontal(boolean flip) {
            configs.put(EDITOR_FLIP_HORIZONTAL, new FilterConfig.FilterValueConfig<>(flip));
            return this;
        }

        public Builder setFlipVertical(boolean flip) {
            configs.put(EDITOR_FLIP_VERTICAL, new FilterConfig.FilterValueConfig<>(flip));
            return this;
        }

        public Builder setClipRange(long start, long end) {
            FilterConfig.ClipConfig clip = new FilterConfig.ClipConfig(start, end);
            configs.put(EDITOR_CLIP, clip);
            return this;
        }

        public Builder setPitchChanged(boolean pitchChanged) {
            configs.put(EDITOR_PITCH_CHANGE, new FilterConfig.FilterValueConfig<>(pitchChanged));
            return this;
        }

        public Builder setRotation(int rotation) {
            // Java's remainder keeps the sign: 450 becomes 90, 360 becomes 0, and -90 stays -90.
            configs.put(EDITOR_ROTATE, new FilterConfig.FilterValueConfig<>(rotation % 360));
            return this;
        }

        public Builder setMute(boolean mute) {
            configs.put(EDITOR_MUTE, new FilterConfig.FilterValueConfig<>(mute));
            return this;
        }

        public Builder setTimeScale(float scale) {
            configs.put(EDITOR_TIMESCALE, new FilterConfig.FilterValueConfig<>(scale));
            return this;
        }

        public Builder setTransition(GlFilterType type) {
            // The check relies on declaration order in GlFilterType: every TRANSITION_ constant
            // sits between TRANSITION_BOUNCE and TRANSITION_WIPE_RIGHT, so reordering the enum
            // changes what is accepted; a null type throws NullPointerException here.
            if (type.ordinal() < TRANSITION_BOUNCE.ordinal() || type.ordinal() > TRANSITION_WIPE_RIGHT.ordinal()) {
                throw new IllegalArgumentException("Unknown transition type: " + type);
            }
            // Removing through the iterator drops any transition set earlier without a
            // ConcurrentModificationException, e.g. setTransition(TRANSITION_CUBE) then
            // setTransition(TRANSITION_SWAP) leaves only TRANSITION_SWAP.
            Iterator<GlFilterType> keys = configs.keySet().iterator();
            while (keys.hasNext()) {
                GlFilterType key = keys.next();
                if (key.ordinal() >= TRANSITION_BOUNCE.ordinal() && key.ordinal() <= TRANSITION_WIPE_RIGHT.ordinal()) {
                    keys.remove();
                }
            }
            // The entry is a plain FilterConfig with no arguments, so the key alone names the
            // effect.
            configs.put(type, new FilterConfig());
            return this;
        }

        public Builder setMagic(GlFilterType type) {
            // Same ordinal-range rule as setTransition, over MAGIC_SAKURA to MAGIC_SWEETS; a
            // transition or editor type throws IllegalArgumentException.
            if (type.ordinal() < MAGIC_SAKURA.ordinal() || type.ordinal() > MAGIC_SWEETS.ordinal()) {
                throw new IllegalArgumentException("Unknown magic type: " + type);
            }

            Iterator<GlFilterType> keys = configs.keySet().iterator();
            while (keys.hasNext()) {
                GlFilterType key = keys.next();
                if (key.ordinal() >= MAGIC_SAKURA.ordinal() && key.ordinal() <= MAGIC_SWEETS.ordinal()) {
                    keys.remove();
                }
            }

            configs.put(type, new FilterConfig());
            return this;
        }


    }
}
