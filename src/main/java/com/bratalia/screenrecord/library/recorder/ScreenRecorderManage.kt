/*
 * Process-wide singleton that picks a recording backend by API level and fans its status events
 * out to any number of registered listeners. init must run before startRecording, because it
 * stores the context used to build encoder settings and creates the backend. startRecording hands
 * the backend an internal relay that forwards every event to the listeners keyed by class name.
 * The relay also drives the lifecycle: onReady schedules startRecord after the countdown, and
 * onRecordStop or onError release the backend. Pause, resume and stop forward to the backend only
 * when one exists.
 */
package com.bratalia.screenrecord.library.recorder

import android.content.Context
import android.media.projection.MediaProjection
import android.os.Build
import android.os.Handler
import android.util.Log
import com.bratalia.screenrecord.library.RecordUtils
import java.lang.ref.SoftReference

class ScreenRecorderManage {
    enum class RecordingState {
        READY,
        RECORDING,
        PAUSED,
        STOPPED
    }

    private var mFilePath: String = ""
    /**
     * startRecording needs this set and its referent still reachable, since both lookups use !!
     * and throw otherwise.
     */
    private var mRefContext: SoftReference<Context>? = null
    private var mMediaProjection: MediaProjection? = null
    private var timeText = ""

    private object Holder {
        /**
         * Built on first getInstance call, when the JVM initialises Holder exactly once.
         */
        val sManager = ScreenRecorderManage()
    }

    private constructor() {
    }

    fun init(context: Context) {
        mRefContext = SoftReference(context)
        // API 24 (N) and newer get MediaRecorderControl, older devices MediaCodecRecorderControl;
        // calling init again replaces the backend.
        mRecordBack = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            MediaRecorderControl()
        } else {
            MediaCodecRecorderControl()
        }
    }

    private var mRecordBack: RecordBack? = null
    private var mRecordStatusCallbacks = HashMap<String, RecordBack.RecordStatusCallbacks>()

    /**
     * 是否添加额外的的监听方式
     */
    fun addRecordStatusCallBack(
        className: String,
        recordStatusCallbacks: RecordBack.RecordStatusCallbacks
    ) {
        // Keys are class names, so registering again under the same name replaces the earlier
        // listener.
        mRecordStatusCallbacks[className] = recordStatusCallbacks
    }

    fun removeRecordStatusCallBack(className: String) {
        mRecordStatusCallbacks.remove(className)
    }

    fun recordStatus(): RecordingState? {
        // Reports STOPPED before init has created a backend; otherwise whatever the backend
        // returns, which may be null.
        return if (null == mRecordBack) RecordingState.STOPPED else mRecordBack?.getRecordStatus()
    }

    /**
     * 开始录制
     */
    fun startRecording(
        filePath: String,
        countDown: Int,
        resolution: Int,
        orientation: Int,
        fpsIndex: Int,
        openSound: Boolean,
        mediaProjection: MediaProjection
    ) {
        // Stored before setData runs, so getRecordFilePath returns this path even if setup fails.
        this.mFilePath = filePath
        this.mMediaProjection = mediaProjection
        //编码配置
        val videoEncodeConfig = RecordUtils.getVideoEncodeConfig(
            mRefContext!!.get()!!,
            resolution,
            orientation,
            fpsIndex
        )
        val audioEncodeConfig = RecordUtils.getAudioEncodeConfig(mRefContext!!.get()!!, openSound)

        //编码记录
        val encodeSuccess = mRecordBack!!.setData(
            mFilePath,
            mMediaProjection!!, videoEncodeConfig, audioEncodeConfig, object :
                RecordBack.RecordStatusCallbacks {
                // Listeners hear onReady first; startRecord is then posted on the Handler of the
                // thread delivering onReady, after countDown * 1100 ms, e.g. countDown 3 waits
                // 3300 ms.
                override fun onReady() {
                    for (entry in mRecordStatusCallbacks.entries) {
                        entry.value.onReady()
                    }
                    // Start recording after the countdown has elapsed
                    Handler().postDelayed({
                        mRecordBack!!.startRecord()
                    }, (countDown * 1100).toLong())
                }

                override fun onRecordStart() {
                    for (entry in mRecordStatusCallbacks.entries) {
                        entry.value.onRecordStart()
                    }
                }

                override fun onRecordPause() {
                    for (entry in mRecordStatusCallbacks.entries) {
                        entry.value.onRecordPause()
                    }
                }

                override fun onRecordResume() {
                    for (entry in mRecordStatusCallbacks.entries) {
                        entry.value.onRecordResume()
                    }
                }

                override fun onRecordStop() {
                    for (entry in mRecordStatusCallbacks.entries) {
                        entry.value.onRecordStop()
                    }
                    // A stop ends the session: every listener is told first, then the backend is
                    // released.
                    mRecordBack!!.release()
                }

                override fun onRecordTime(text: String) {
                    for (entry in mRecordStatusCallbacks.entries) {
                        entry.value.onRecordTime(text)
                    }
                }

                override fun onError(e: Exception) {
                    for (entry in mRecordStatusCallbacks.entries) {
                        entry.value.onError(e)
                    }
                    // Errors end the session the same way as a stop.
                    mRecordBack!!.release()
                }
            }
        )
        // timeText is reset only when setData succeeds; recording itself begins only from onReady,
        // never here.
        if (encodeSuccess) {
            timeText = ""
        }
    }


    /**
     * 暂停录制
     */
    fun pauseRecording() {
        Log.e(TAG, "pauseRecording")
        // Does nothing before init, since the backend stays null until then; the same holds for
        // resume and stop.
        mRecordBack?.pauseRecord()
    }

    /**
     * 继续录制
     */
    fun resumeRecording() {
        Log.e(TAG, "resumeRecording")
        mRecordBack?.resumeRecord()
    }

    /**
     * 停止录制
     */
    fun stopRecording() {
        Log.e(TAG, "stopRecording")
        mRecordBack?.stopRecord()
    }

    /**
     * 获取录制文件路径
     */
    fun getRecordFilePath(): String {
        // The path from the latest startRecording call, or empty before any.
        return mFilePath
    }

    fun clearCallBack() {
        // Drops every listener, including ones added by other classes; the relay keeps forwarding
        // events but reaches nobody.
        mRecordStatusCallbacks.clear()
    }

    companion object {
        private val TAG = ScreenRecorderManage::class.java.simpleName

        fun getInstance(): ScreenRecorderManage {
            return Holder.sManager
        }
    }
}
