/*
 * Records the screen with the platform MediaRecorder into an MPEG-4 file with H.264 video from a
 * surface and, when an audio config is given, mono AAC from the microphone. setData configures a
 * fresh recorder. startRecord prepares it, mirrors the MediaProjection onto its input surface
 * through a VirtualDisplay and starts it, while a Handler posts an mm:ss tick to the callbacks
 * each second. isRecording, isPausing and mIsReady are kept by hand beside the recorder and are
 * the only input to getRecordStatus. A stopped recorder holds no configuration, so setData must
 * run again before the next startRecord.
 */
package com.bratalia.screenrecord.library.recorder

import android.content.res.Resources
import android.hardware.display.VirtualDisplay
import android.media.MediaRecorder
import android.media.projection.MediaProjection
import android.os.Handler
import android.util.Log

class MediaRecorderControl : RecordBack {
    private val TAG = "Recorder"

    private var mMediaRecorder: MediaRecorder? = null
    private var mMediaProjection: MediaProjection? = null
    private var mVirtualDisplay: VirtualDisplay? = null
    private var mVideoEncodeConfig: ConfigVideoEncode? = null
    private var mIsReady: Boolean = false

    private var isRecording = false
    private var isPausing = false

    /**
     * Handler() binds to the constructing thread's Looper, so ticks run on that thread and
     * construction needs one.
     */
    private val mHandler: Handler = Handler()
    private var mRunnable: Runnable? = null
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
        try {
            if (mRunnable == null) {
                // Ticks once a second and reports the elapsed time as mm:ss
                mRunnable = object : Runnable {
                    override fun run() {
                        // Second 59, minute 2 becomes second 0, minute 3, shown as "03:00";
                        // minutes past 99 print all their digits.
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

                        // The chain ends only when pauseRecord, stopRecord or release removes it
                        // from the Handler.
                        mHandler.postDelayed(mRunnable!!, 1000)
                    }
                }
            }

            mVideoEncodeConfig = videoEncodeConfig
            mCallbacks = callbacks

            // Each setData builds a new recorder, releasing the previous one so its resources are
            // not held twice.
            mMediaRecorder?.release()
            mMediaRecorder = MediaRecorder()

            mMediaRecorder!!.setOnErrorListener(object : MediaRecorder.OnErrorListener {
                override fun onError(mr: MediaRecorder, what: Int, extra: Int) {
                    // The what and extra codes travel only inside the exception message;
                    // stopRecord clears this listener before calling stop.
                    mCallbacks!!.onError(java.lang.Exception("$TAG  Error-$what, Extra: $extra"))
                }
            })

            mMediaRecorder!!.setOnInfoListener(object : MediaRecorder.OnInfoListener {
                override fun onInfo(mr: MediaRecorder, what: Int, extra: Int) {
                    Log.d(TAG, "Info: $what, Extra: $extra")
                }
            })

            // MediaRecorder wants sources before setOutputFormat and encoders after it, so audio
            // is split into two blocks around the video source and format; without an audio config
            // the file has video only.
            if (audioEncodeConfig != null) {
                mMediaRecorder!!.setAudioSource(MediaRecorder.AudioSource.MIC) // mic
                mMediaRecorder!!.setAudioChannels(1)
                mMediaRecorder!!.setAudioSamplingRate(audioEncodeConfig.sampleRate)
            }

            //mRecorder video
            mMediaRecorder!!.setVideoSource(MediaRecorder.VideoSource.SURFACE)
            mMediaRecorder!!.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mMediaRecorder!!.setVideoEncoder(MediaRecorder.VideoEncoder.H264)
            if (audioEncodeConfig != null) {
                mMediaRecorder!!.setAudioEncodingBitRate(audioEncodeConfig.bitRate)
                mMediaRecorder!!.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            }

            //save path
            mMediaRecorder!!.setOutputFile(filePath)
            //size
            mMediaRecorder!!.setVideoSize(videoEncodeConfig.width, videoEncodeConfig.height)
            //bitrate
            mMediaRecorder!!.setVideoEncodingBitRate(videoEncodeConfig.bitrate);
            //framerate
            mMediaRecorder!!.setVideoFrameRate(videoEncodeConfig.framerate);

            mMediaProjection = mediaProjection;

            mIsReady = true
            mCallbacks!!.onReady();
            return true
        } catch (e: Exception) {
            e.printStackTrace()
            mCallbacks!!.onError(e)
            return false
        }
    }

    override fun startRecord() {
        try {
            //prepare
            mMediaRecorder!!.prepare()
            // prepare() has run above, so the recorder's input surface exists for the display; a
            // display left from a previous start is released first.
            mVirtualDisplay?.release()
            mVirtualDisplay = mMediaProjection!!.createVirtualDisplay(
                "IDOScreenRecorder",
                mVideoEncodeConfig!!.width,
                mVideoEncodeConfig!!.height,
                Resources.getSystem().displayMetrics.densityDpi,
                mVideoEncodeConfig!!.virtualDisplayFlag,
                mMediaRecorder!!.surface,
                null,
                null
            )
            // The first tick comes after 500 ms, giving "00:01" half a second in; only stopRecord
            // zeroes the counters, release does not.
            mHandler.postDelayed(mRunnable!!, 500)
            isRecording = true
            isPausing = false;
            mIsReady = false
            //start
            mMediaRecorder!!.start()
            // Applies the same width, height and density the display was created with, now that
            // the recorder has started.
            mVirtualDisplay!!.resize(
                mVideoEncodeConfig!!.width,
                mVideoEncodeConfig!!.height,
                Resources.getSystem().displayMetrics.densityDpi
            )

            mCallbacks!!.onRecordStart()
        } catch (e: Exception) {
            mCallbacks!!.onError(e)
            e.printStackTrace()
        }
    }


    override fun pauseRecord() {
        try {
            isRecording = true;
            isPausing = true
            mMediaRecorder!!.pause()
            // Removing the tick freezes the counters; resumeRecord posts it with no delay, so the
            // first tick after resuming adds a second at once, e.g. "00:07" paused becomes "00:08"
            // on resume.
            mHandler.removeCallbacks(mRunnable!!)
            mCallbacks!!.onRecordPause()
        } catch (e: Exception) {
            mCallbacks!!.onError(e)
            e.printStackTrace()
        }
    }

    override fun resumeRecord() {
        try {
            isRecording = true
            isPausing = false
            mMediaRecorder!!.resume()
            mHandler.post(mRunnable!!)
            mCallbacks!!.onRecordResume()
        } catch (e: Exception) {
            mCallbacks!!.onError(e)
            e.printStackTrace()
        }
    }

    override fun stopRecord() {
        try {
            // Does nothing unless startRecord got past its flag updates; stopping in the READY
            // state sends no callback and leaves the recorder configured.
            if (isRecording) {
                mIsReady = false
                isRecording = false
                isPausing = false
                mMediaRecorder!!.apply { setOnErrorListener(null) }
                second = 0
                minute = 0
                mHandler.removeCallbacks(mRunnable!!)
                // MediaRecorder.stop throws a RuntimeException when no valid data was received,
                // for example when stopped right after start.
                mMediaRecorder!!.stop()

                mCallbacks!!.onRecordStop()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // After a failed stop the old recorder is released and replaced by an unconfigured
            // one, so setData must run before the next startRecord; no onRecordStop is sent.
            mMediaRecorder?.release()
            mMediaRecorder = null
            mMediaRecorder = MediaRecorder()
            mCallbacks!!.onError(e)
        }
    }

    override fun release() {
        try {
            isRecording = false
            isPausing = false
            mIsReady = false
            mHandler.removeCallbacks(mRunnable!!)
            // Null also clears any other pending post on this Handler, not only the tick.
            mHandler.removeCallbacksAndMessages(null)
            if (mVirtualDisplay != null) {
                mVirtualDisplay!!.release()
            }
            if (mMediaRecorder != null) {
                // reset returns the recorder to its idle state before release; any exception in
                // this block is only printed and skips the steps after it.
                mMediaRecorder!!.reset()
            }
            if (mMediaRecorder != null) {
                mMediaRecorder!!.release()
            }
            mMediaRecorder = null
            mMediaProjection = null
            mVirtualDisplay = null
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun getRecordStatus(): ScreenRecorderManage.RecordingState {
        // mIsReady is checked before the flags, so a configured but unstarted recorder reports
        // READY; setData, startRecord, pauseRecord and stopRecord then give READY, RECORDING,
        // PAUSED and STOPPED.
        if (!isRecording && !mIsReady) return ScreenRecorderManage.RecordingState.STOPPED
        if (mIsReady) return ScreenRecorderManage.RecordingState.READY
        if (isRecording && isPausing) return ScreenRecorderManage.RecordingState.PAUSED
        return ScreenRecorderManage.RecordingState.RECORDING
    }

}
