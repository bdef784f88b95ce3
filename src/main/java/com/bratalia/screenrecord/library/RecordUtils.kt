/*
 * Builds encoder settings for screen recording from the device's screen, codecs and microphone.
 * The video path reads the real display size, scales it to a standard short side with
 * getWidthAndHeight and caps the height at the AVC encoder's limit. It then orients width and
 * height and picks the first candidate bitrate, from a start index, that the encoder accepts. The
 * audio path returns null unless sound is requested, RECORD_AUDIO is granted and a probe
 * AudioRecord reaches the recording state; otherwise it returns an AAC config. Both paths use the
 * first encoder that getCodecInfo finds, and `!!` throws if there is none.
 */
package com.bratalia.screenrecord.library

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Point
import android.hardware.display.DisplayManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaFormat
import android.media.MediaRecorder
import android.util.Log
import android.view.WindowManager
import android.widget.Toast
import com.bratalia.screenrecord.library.recorder.ConfigAudioEncode
import com.bratalia.screenrecord.library.recorder.ConfigVideoEncode
import kotlin.math.roundToInt

object RecordUtils {
    /**
     * 视频编码配置
     * @param resolution 分辨率
     * @param orientation 屏幕方向
     * @param fpsIndex 帧率下标
     * @return [ConfigVideoEncode]
     */
    fun getVideoEncodeConfig(
        context: Context,
        resolution: Int,
        orientation: Int,
        fpsIndex: Int,
    ): ConfigVideoEncode {
        //通过设备参数来获取实体分辨率
        val windowManager: WindowManager = context.applicationContext
            .getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val resources: Resources = context.resources
        // screenOrientation is the current screen orientation. Any defined non-portrait value swaps
        // the arguments, so getWidthAndHeight always receives the short side as width.
        val screenOrientation = resources.configuration.orientation
        val point = Point()
        // getRealSize reports the full physical display size, including areas covered by system
        // bars, not just the app window.
        windowManager.defaultDisplay.getRealSize(point)
        val usableWidth: Double = point.x.toDouble()
        val usableHeight: Double = point.y.toDouble()

        //选中的帧率
        val selectedFps = fps[fpsIndex]
        val TAG = "VideoConfig"
        //根据机型获取视频编码描述
        val codecInfo =
            getCodecInfo(VIDEO_AVC)!!
        //根据描述获取编码能力
        val videoCapabilities = getVideoCapabilities(codecInfo)
        //根据编码能力与屏幕方向获取宽、高和码率起始下标
        val arr = if (screenOrientation != Configuration.ORIENTATION_UNDEFINED && screenOrientation != Configuration.ORIENTATION_PORTRAIT) {
            // Example: a landscape screen reported as 2400x1080 with resolution 1 calls
            // getWidthAndHeight(1, 1080.0, 2400.0), which gives 720 x 1600 with bitrate start
            // index 2.
            getWidthAndHeight(resolution, usableHeight, usableWidth, videoCapabilities)
        } else {
            getWidthAndHeight(resolution, usableWidth, usableHeight, videoCapabilities)
        }
        //按比例压缩出来的分辨率
        var width = arr[0]
        var height = arr[1]
        val bitRateStartIndex = arr[2]

        //按方向 开始分配编码的高和宽 width height
        when (orientation) {
            // Mode 0 follows the current screen: in the landscape example the 720x1600 pair is
            // swapped back to 1600x720.
            0 -> {
                if (screenOrientation != Configuration.ORIENTATION_UNDEFINED && screenOrientation != Configuration.ORIENTATION_PORTRAIT) {
                    //宽高互转
                    height = (arr[0]).also { width = arr[1] }
                }
            }
            // Mode 1 always yields portrait, with the short side as width.
            1 -> {
                width = arr[0]
                height = arr[1]
            }
            // Mode 2 always yields landscape, with the long side as width.
            2 -> {
                //宽高互转
                height = (arr[0]).also { width = arr[1] }
            }
            else -> {
                // Any other mode uses a fixed 720x1280 and skips the scaled size and the encoder
                // height cap.
                width = 720
                height = 1280
            }
        }

        //从起始下标开始选择设备支持的码率
        val bitrate = bits.let {
            // Walks from the start index toward lower rates. Resolution 1 starts at 5000000, then
            // tries 4000000 and so on; if the encoder's range accepts none of them, 5000000 is
            // used anyway.
            for (index in bitRateStartIndex until it.size) {
                if (videoCapabilities.bitrateRange.contains(it[index])) {
                    return@let it[index]
                }
            }
            return@let 5000000
        }

        val encode = ConfigVideoEncode(width,
            height,
            bitrate,
            selectedFps,
            2,
            DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
            codecInfo.name,
                VIDEO_AVC,
            null)
        //输出编码参数key与val
        Log.e(TAG, encode.toString())
        return encode
    }
    /**
     * 获取视频编码能力
     * @param codecInfo MediaCodecInfo
     * @return 属性
     */
    fun getVideoCapabilities(codecInfo: MediaCodecInfo): MediaCodecInfo.VideoCapabilities {
        val codecCapability = codecInfo.getCapabilitiesForType(VIDEO_AVC)
        return codecCapability.videoCapabilities
    }

    /**
     * Public so callers can use the same MIME type for codec lookup and capability queries.
     */
    val VIDEO_AVC = MediaFormat.MIMETYPE_VIDEO_AVC
    private val AUDIO_AAC = MediaFormat.MIMETYPE_AUDIO_AAC

    /**码率候选值*/
    private val bits = arrayOf(12000000, 8000000, 5000000, 4000000, 3000000, 2000000)

    /**帧率候选值*/
    private val fps = arrayOf(60, 50, 40, 30, 25, 20)

    /**
     * 计算录制时合适的宽和高
     * @param resolution 分辨率
     * @param width
     * @param height
     * @param videoCapabilities
     * @return 宽、高和码率起始下标
     */
    fun getWidthAndHeight(
        resolution: Int,
        width: Double,
        height: Double,
        videoCapabilities: MediaCodecInfo.VideoCapabilities,
    ): Array<Int> {
        //标准宽度
        var standard = 0.0
        /**码率起始下标*/
        var bitRateStartIndex = 0
        // Maps resolution to a target short side and bitrate start index: 0 gives 1080 and index 0
        // (12 Mbps), 1 gives 720 and index 2, 2 gives 540 and index 3, and any other value gives
        // 480 and index 3.
        standard = when (resolution) {
            1 -> {
                bitRateStartIndex = 2
                720.0
            }
            2 -> {
                bitRateStartIndex = 3
                540.0
            }
            0 -> {
                bitRateStartIndex = 0
                1080.0
            }
            else -> {
                bitRateStartIndex = 3
                480.0
            }
        }
        // Keeps the screen's aspect ratio. For example, 720 * (1600 / 720) = 1600 and 540 * (1920
        // / 1080) = 960.
        val scaleScreenHeight = standard * (height / width)
        //高度在1001-1023之间时取1024
        val scaledHeight = if (scaleScreenHeight.roundToInt() < 1024 && scaleScreenHeight.roundToInt() > 1000) {
            1024
        } else {
            scaleScreenHeight.roundToInt()
        }

        //防止机器超过最大支持长度
        val maxHeight = videoCapabilities.supportedHeights.upper
        // 如果计算出的高度大于最大支持高度，则使用最大支持高度
        val h = if (scaledHeight > maxHeight) {
            // Only the height is checked against the encoder; the width below is derived from the
            // final height, so the ratio holds even after capping. Both values are then made even:
            // w = 719.6 truncates to 719 and then becomes 718.
            videoCapabilities.supportedHeights.upper
        } else scaledHeight

        // 根据比例计算出宽度
        val w = h / (height / width)

        // 宽和高不是 2 的倍数时减 1
        return arrayOf((if (w.toInt() % 2 != 0) w.toInt() - 1 else w.toInt()),
            (if (h % 2 != 0) h - 1 else h),
            bitRateStartIndex)
    }
    /**
     * 音频编码格式
     * @param openSound 是否开启声音
     * @return 属性
     */
    fun getAudioEncodeConfig(context: Context , openSound: Boolean): ConfigAudioEncode? {
        // Stays null when openSound is false, so no audio is configured.
        var encode: ConfigAudioEncode? = null
        if (openSound) {
            //检查是否有录制音频权限
            if (PackageManager.PERMISSION_DENIED == context.packageManager.checkPermission(
                    Manifest.permission.RECORD_AUDIO,
                    context.packageName
                )) {
                // Shows a toast and returns null, the same result as sound being off.
                Toast.makeText(context.applicationContext, "没有录制音频权限", Toast.LENGTH_SHORT).show()
                return null
            }
            //检查麦克风是否被占用
            if (!canUseMicrophone()) {
                Toast.makeText(context.applicationContext, "麦克风被占用", Toast.LENGTH_SHORT).show()
                return null
            }

            //根据机型获取音频编码描述
            val codecInfo = getCodecInfo(
                AUDIO_AAC
            )!!
            // AAC-LC at 128000 bit/s and 44100 Hz.
            encode = ConfigAudioEncode(
                codecInfo.name, AUDIO_AAC,
                128000, 44100,
                1, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
        }
        return encode
    }
    /**
     * 根据指定的编码器名称返回对应的编码器信息
     * @param mimeType 所选编码方式
     * @return [MediaCodecInfo]
     */
    fun getCodecInfo(mimeType: String): MediaCodecInfo? {
        // Scans all codecs in list order and returns the first encoder whose supported types match
        // mimeType, ignoring case; decoders are skipped. Returns null when no encoder matches.
        val list = MediaCodecList(MediaCodecList.ALL_CODECS)
        val codecInfos = list.codecInfos
        for (codecInfo in codecInfos) {
            //为true找编码器，false找解码器
            if (codecInfo.isEncoder) {
                val types = codecInfo.supportedTypes
                for (s in types) {
                    if (s.equals(mimeType, ignoreCase = true)) {
                        return codecInfo
                    }
                }
            }
        }
        return null
    }
    /**判断录音器是否正在被使用*/
    private var recorder: AudioRecord? = null
    /**
     * Probes the microphone with a 44100 Hz mono recorder that uses a 44100-byte buffer. It
     * reports false if the recorder is not stopped at first, does not reach RECORDSTATE_RECORDING
     * after startRecording, or throws inside the try. The finally block releases the recorder and
     * clears the field, so the field is non-null only during a probe.
     */
    private fun canUseMicrophone(): Boolean {
        var canUse = true
        recorder = AudioRecord(
            MediaRecorder.AudioSource.MIC,
            44100, AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_DEFAULT, 44100)
        try {
            val state: Int = recorder!!.recordingState
            if (state != AudioRecord.RECORDSTATE_STOPPED) {
                canUse = false
            }
            recorder!!.startRecording()
            //启动后未处于录音状态说明麦克风被占用
            if (recorder!!.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
                recorder!!.stop()
                canUse = false
            }
            recorder!!.stop()
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
            canUse = false
        } finally {
            recorder!!.release()
            recorder = null
        }
        return canUse
    }
}
