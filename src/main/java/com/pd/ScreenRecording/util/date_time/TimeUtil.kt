package com.pd.ScreenRecording.util.date_time

import java.util.Locale

/**
 * Formats play times for the list, preview, player and compress screens.
 */
object TimeUtil {

    /**
     * "mm:ss" below one hour, "h:mm:ss" from one hour on. Negative times count as 0.
     */
    fun getStringForTime(ms: Long): String {
        val totalSeconds = if (ms > 0) ms / 1000 else 0
        val hours = totalSeconds / 3600
        val minutes = totalSeconds / 60 % 60
        val seconds = totalSeconds % 60
        return if (hours > 0) {
            String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds)
        } else {
            String.format(Locale.US, "%02d:%02d", minutes, seconds)
        }
    }
}
