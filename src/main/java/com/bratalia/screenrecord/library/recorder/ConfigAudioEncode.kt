package com.bratalia.screenrecord.library.recorder

/**
 * Audio encoder settings chosen by RecordUtils; the fields are read directly from Java.
 */
data class ConfigAudioEncode(
    @JvmField val codecName: String,
    @JvmField val mimeType: String,
    @JvmField val bitRate: Int,
    @JvmField val sampleRate: Int,
    @JvmField val channelCount: Int,
    @JvmField val profile: Int
) {
    override fun toString(): String {
        return "ConfigAudioEncode{codecName=$codecName, mimeType=$mimeType, bitRate=$bitRate, " +
                "sampleRate=$sampleRate, channelCount=$channelCount, profile=$profile}"
    }
}
