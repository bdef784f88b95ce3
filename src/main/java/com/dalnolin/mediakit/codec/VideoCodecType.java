/*
 * Maps video codec choices to MediaFormat MIME type strings; Transcoder uses AVC's when a format
 * has no MIME type.
 */
package com.dalnolin.mediakit.codec;

import android.media.MediaFormat;

public enum VideoCodecType {
    HEVC(MediaFormat.MIMETYPE_VIDEO_HEVC),
    AVC(MediaFormat.MIMETYPE_VIDEO_AVC),
    MPEG4(MediaFormat.MIMETYPE_VIDEO_MPEG4),
    H263(MediaFormat.MIMETYPE_VIDEO_H263),
    AUTO("");

    public final String mimeType;

    VideoCodecType(String mimeType) {
        this.mimeType = mimeType;
    }
}
