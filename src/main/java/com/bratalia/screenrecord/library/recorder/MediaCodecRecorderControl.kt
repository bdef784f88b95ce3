/*
 * Drives a ScreenRecorder for one capture and keeps an mm:ss elapsed-time counter on a Handler.
 * setData must run first: it builds the tick Runnable, stores the callbacks and projection, and
 * replaces any earlier ScreenRecorder. The other record calls then delegate to that recorder, and
 * its listener forwards start, pause, resume, stop and error events to the callbacks. The listener
 * also halts the tick on pause and restarts it on resume.
 */
package com.bratalia.screenrecord.library.recorder

import android.media.projection.MediaProjection
import android.os.Handler

class MediaCodecRecorderControl : RecordBack {
    /**
     * Handler() binds to the Looper of the thread that constructs this object, so that thread
     * needs a Looper, and every tick and posted error runs on it.
     */
    private val mHandler: Handler = Handler()
    private var mRunnable: Runnable? = null

    /**
     * True only between a successful setData and the next startRecord, stopRecord, release or
     * posted error; getRecordStatus checks it before asking the recorder.
     */
    private var mIsReady: Boolean = false
    private var mScreenRecorder: ScreenRecorder? = null

    private var mMediaProjection: MediaProjection? = null
    private var second = 0
    private var minute = 0
    private var mCallbacks: RecordBack.RecordStatusCallbacks? = null

    override fun setData(
        filePath: String,
        mediaProjection: MediaProjection,
        videoEncodeConfig: ConfigVideoEncode,
        audioEncodeConfig: ConfigAudioEncode?,
        callbacks: RecordBack.RecordStatusCallbacks
    ): Boolean {
        return try {

            // Built once per instance and reused by later setData calls. Only stopRecord and
            // release clear the counters it advances.
            if (mRunnable == null) {
                // Ticks once a second and reports the elapsed time as mm:ss
                mRunnable = object : Runnable {
                    override fun run() {
                        // Rolls over at 59: second 59, minute 0 becomes second 0, minute 1, shown
                        // as "01:00"; minutes past 99 print all their digits, as in "100:05".
                        if (second >= 59) {
                            minute++
                            second = 0
                        } else {
                            second++
                        }
                        var time: String = ""
                        time += if (minute < 10) "0" + minute + ":" else minute.toString() + ":"
                        time += if (second < 10) "0" + second else second.toString()

                        mCallbacks?.onRecordTime(time)

                        // Re-posts itself every second. Only removeCallbacks in onPause,
                        // stopRecord and release ends the chain.
                        mRunnable?.let { mHandler.postDelayed(it, 1000) }

                    }
                }
            }

            mCallbacks = callbacks
            mMediaProjection = mediaProjection

            // A recorder left from an earlier setData is released before being replaced, so a
            // second setData does not leave the first one running.
            mScreenRecorder?.release()
            mScreenRecorder = ScreenRecorder(
                videoEncodeConfig,
                audioEncodeConfig,
                mMediaProjection,
                filePath,
                object : ScreenRecorder.ScreenRecorderListener {
                    override fun onStart() {
                        mCallbacks!!.onRecordStart()
                    }

                    override fun onPause() {
                        mCallbacks!!.onRecordPause()
                        mHandler.removeCallbacks(mRunnable!!)
                    }

                    override fun onResume() {
                        mCallbacks!!.onRecordResume()
                        mHandler.post(mRunnable!!)
                    }

                    override fun onStop() {
                        mCallbacks!!.onRecordStop()
                    }

                    override fun onError(error: Exception) {
                        // The error is reported on the Handler's thread, not on the thread that
                        // raised it; release clears pending posts, so an error queued just before
                        // release is dropped.
                        mHandler.post(object : Runnable {
                            override fun run() {
                                mIsReady = false
                                mCallbacks!!.onError(error)
                            }
                        })
                    }
                })

            mIsReady = true
            mCallbacks!!.onReady()
            true
        } catch (e: Exception) {
            e.printStackTrace()
            mCallbacks!!.onError(e)
            return false
        }
    }

    override fun startRecord() {
        try {
            mIsReady = false
            // The first tick comes after 500 ms, so the callback sees "00:01" half a second in and
            // then once a second; pausing keeps the counters, so a resumed recording continues
            // from where it stopped.
            mHandler.postDelayed(mRunnable!!, 500)
            mScreenRecorder!!.execute()
        } catch (e: Exception) {
            mCallbacks!!.onError(e)
            e.printStackTrace()
        }
    }

    override fun pauseRecord() {
        try {
            mScreenRecorder!!.pauseRecord()
        } catch (e: Exception) {
            mCallbacks!!.onError(e)
            e.printStackTrace()
        }
    }

    override fun resumeRecord() {
        try {
            mScreenRecorder!!.resumeRecord()
        } catch (e: Exception) {
            mCallbacks!!.onError(e)
            e.printStackTrace()

        }
    }

    override fun stopRecord() {
        try {
            mIsReady = false
            mScreenRecorder!!.stop()
            mHandler.removeCallbacks(mRunnable!!)
            // Zeroing here means the next startRecord counts from "00:01" again.
            second = 0
            minute = 0

        } catch (e: Exception) {
            e.printStackTrace()
            mCallbacks!!.onError(e)
        }
    }

    override fun release() {
        second = 0
        minute = 0
        mIsReady = false
        mHandler.removeCallbacks(mRunnable!!)
        // Null drops every pending post on this Handler, queued error reports included, not only
        // the tick.
        mHandler.removeCallbacksAndMessages(null)
        if (mScreenRecorder != null) {
            mScreenRecorder!!.release()
        }
        mScreenRecorder = null
        mMediaProjection = null
    }

    override fun getRecordStatus(): ScreenRecorderManage.RecordingState {
        // READY wins over any recorder state; only with the flag clear and a recorder present is
        // it asked whether it is recording and then whether it is paused.
        if (mScreenRecorder == null && !mIsReady) return ScreenRecorderManage.RecordingState.STOPPED
        if (mIsReady) return ScreenRecorderManage.RecordingState.READY
        if (!mScreenRecorder!!.getRecordIng()) return ScreenRecorderManage.RecordingState.STOPPED
        if (mScreenRecorder!!.getIsPause()) return ScreenRecorderManage.RecordingState.PAUSED
        return ScreenRecorderManage.RecordingState.RECORDING
    }

}
