package com.bratalia.screenrecord.library.recorder

import android.media.MediaCodecInfo

/**
 * Video encoder settings chosen by RecordUtils; the fields are read directly from Java.
 * codecProfileLevel is optional: null leaves the encoder's default profile.
 */
data class ConfigVideoEncode(
    @JvmField val width: Int,
    @JvmField val height: Int,
    @JvmField val bitrate: Int,
    @JvmField val framerate: Int,
    @JvmField val iframeInterval: Int,
    @JvmField val virtualDisplayFlag: Int,
    @JvmField val codecName: String,
    @JvmField val mimeType: String,
    @JvmField val codecProfileLevel: MediaCodecInfo.CodecProfileLevel?
) {
    override fun toString(): String {
        return "ConfigVideoEncode{${width}x$height, bitrate=$bitrate, framerate=$framerate, " +
                "iframeInterval=$iframeInterval, virtualDisplayFlag=$virtualDisplayFlag, " +
                "codecName=$codecName, mimeType=$mimeType, profileLevel=" +
                (codecProfileLevel?.let { "${it.profile}/${it.level}" } ?: "default") + "}"
    }
}
