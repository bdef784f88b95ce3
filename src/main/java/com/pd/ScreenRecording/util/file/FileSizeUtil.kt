package com.pd.ScreenRecording.util.file

import java.io.File
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

/**
 * File sizes as text (B / KB / MB / GB) and the size a bitrate gives.
 */
object FileSizeUtil {
    private const val KB = 1024L
    private const val MB = KB * 1024
    private const val GB = MB * 1024

    private fun decimal() = DecimalFormat("0.00", DecimalFormatSymbols(Locale.US))

    /**
     * Size of the file, or of everything under the directory, as text; "0B" when missing.
     */
    fun getAutoFileOrFilesSize(filePath: String?): String {
        if (filePath == null) return formatFileSize(0)
        return formatFileSize(sizeOf(File(filePath)))
    }

    private fun sizeOf(file: File): Long {
        if (file.isDirectory) {
            return file.listFiles()?.sumOf { sizeOf(it) } ?: 0L
        }
        return if (file.exists()) file.length() else 0L
    }

    /**
     * 0..1023 in B, then KB, MB and GB with two decimals, e.g. 1536 -> "1.50KB".
     */
    fun formatFileSize(size: Long): String {
        return when {
            size <= 0 -> "0B"
            size < KB -> "${size}B"
            size < MB -> decimal().format(size.toDouble() / KB) + "KB"
            size < GB -> decimal().format(size.toDouble() / MB) + "MB"
            else -> decimal().format(size.toDouble() / GB) + "GB"
        }
    }

    /**
     * Size in MB (two decimals) that bitrate (bits per second) gives for durationMs; a duration
     * of 0 or less is read from the file at path.
     */
    fun calcVideoSize(durationMs: Long, path: String?, bitrate: Long): String {
        var duration = durationMs
        if (duration <= 0 && path != null) {
            duration = AudioVideoUtils.getVideoDuration(path)
        }
        val bytes = bitrate.toDouble() * duration.coerceAtLeast(0) / 1000.0 / 8.0
        return decimal().format(bytes / MB)
    }
}
