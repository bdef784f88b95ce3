/*
 * Holds one input clip's settings for the decoders: its extractor, effect, trim window, cache
 * folder and playback rate. Every field is final except presentationTime, and the constructor
 * fills the final ones from its arguments.
 */
package com.dalnolin.mediakit.codec;

import android.media.MediaExtractor;
import android.net.Uri;
import android.util.Size;

import com.dalnolin.mediakit.filter.Effect;

public final class MediaClip {
    public final String name;
    public final Uri uri;
    public final MediaExtractor extractor;
    public final Effect effect;
    public final Size size;
    public final String cacheDir;
    public final float speed;
    /**
     * Full clip length; VideoDecoder sums it, plus 2_000_000 for each clip with a transition, both
     * for the total duration and for each later clip's timestamp offset.
     */
    public final long durationUs;
    /**
     * Trim start in extractor time; the decoder seeks here, and Transcoder subtracts startUs /
     * playbackRate from decoded times.
     */
    public final long startUs;
    public final long endUs;
    public final int trackIndex;
    public final boolean transitionIn;

    public final boolean enabled;
    public final boolean hasAudio;
    public final boolean trimmed;

    /**
     * Set from the playbackRate argument. VideoDecoder divides extractor times by it, so 2.0 maps a
     * sample at 4_000_000 to 2_000_000.
     */
    public final float playbackRate;

    /**
     * Time of the clip's last presented frame; the one field that changes while it is decoded.
     */
    public long presentationTime;

    public MediaClip(String name, Uri uri, MediaExtractor extractor, Effect effect, Size displaySize, long durationUs, float speed,
                     int trackIndex, boolean enabled, boolean hasAudio, boolean trimmed, float playbackRate, long startUs, long endUs, boolean transitionIn,
                     boolean rotated, String cacheDir) {
        this.name = name;
        this.uri = uri;
        this.extractor = extractor;
        this.effect = effect;
        this.size = displaySize;
        this.durationUs = durationUs;
        this.speed = speed;
        this.trackIndex = trackIndex;
        this.enabled = enabled;
        this.hasAudio = hasAudio;
        this.trimmed = trimmed;
        this.playbackRate = playbackRate;
        this.startUs = startUs;
        // A negative end means there is no trim end, so endUs -1 with durationUs 5_000_000 stores
        // 5_000_000.
        this.endUs = endUs >= 0 ? endUs : durationUs;
        this.transitionIn = transitionIn;
        this.cacheDir = cacheDir;
    }
}
