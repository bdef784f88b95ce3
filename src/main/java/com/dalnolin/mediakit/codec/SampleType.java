package com.dalnolin.mediakit.codec;

/**
 * The kind of a muxed sample.
 */
public enum SampleType {
    VIDEO,
    AUDIO
}
