package com.dalnolin.mediakit.config;

/**
 * A filter type's settings. The plain class marks a type that needs no values (magic filters,
 * transitions); the nested classes carry the editor values.
 */
public class FilterConfig {

    /**
     * Output size and video bitrate (bits per second) of a compression.
     */
    public static class CompressParam extends FilterConfig {
        public final int width;
        public final int height;
        public final int bitrate;

        public CompressParam(int width, int height, int bitrate) {
            this.width = width;
            this.height = height;
            this.bitrate = bitrate;
        }
    }

    public static class FilterValueConfig<T> extends FilterConfig {
        public final T value;

        public FilterValueConfig(T value) {
            this.value = value;
        }
    }

    public static class CropConfig extends FilterConfig {
        public final int x;
        public final int y;
        public final int width;
        public final int height;

        public CropConfig(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }
    }

    /**
     * Clip range in milliseconds of the source.
     */
    public static class ClipConfig extends FilterConfig {
        public final long startMs;
        public final long endMs;

        public ClipConfig(long startMs, long endMs) {
            this.startMs = startMs;
            this.endMs = endMs;
        }
    }
}
