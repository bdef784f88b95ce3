/*
 * Contract for a recording backend: setData supplies the output path, projection, encoder settings
 * and a status listener, then start, pause, resume, stop and release drive it while
 * RecordStatusCallbacks reports each transition.
 */
package com.bratalia.screenrecord.library.recorder

import android.media.projection.MediaProjection

interface RecordBack {


    fun setData(filePath: String, mediaProjection: MediaProjection, videoEncodeConfig: ConfigVideoEncode, audioEncodeConfig: ConfigAudioEncode?, callbacks: RecordStatusCallbacks): Boolean
    fun startRecord()
    fun pauseRecord()
    fun resumeRecord()
    fun stopRecord()
    fun release()
    fun getRecordStatus(): ScreenRecorderManage.RecordingState?

    interface RecordStatusCallbacks {
        fun onReady()
        fun onRecordStart()
        fun onRecordPause()
        fun onRecordResume()
        fun onRecordStop()
        fun onRecordTime(text: String)
        fun onError(e: Exception)
    }
}
