/*
 * Captures one frame of the screen through a MediaProjection, saves it as a PNG at a path the
 * caller gives, then hands the bitmap to AnimationScreenShot and notifies a listener. init must
 * run first: it stores the context and listener and records the real display size. startScreenShot
 * uses that size for an ImageReader and for a mirroring VirtualDisplay that draws into the
 * reader's surface. The first frame that arrives triggers the save, after which the reader is
 * closed and the display released, so each startScreenShot call produces one capture.
 */
package com.bratalia.screenrecord.library.screenshot

import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.ImageReader
import android.media.projection.MediaProjection
import android.util.DisplayMetrics
import android.view.WindowManager
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.lang.ref.SoftReference

/**
 * 截屏管理
 */
class ScreenshotManage private constructor() {
    /**
     * Set by each startScreenShot call; this class only uses it to create the virtual display and
     * never stops it.
     */
    private var mediaProjection: MediaProjection? = null
    private var imageReader: ImageReader? = null
    private var virtualDisplay: VirtualDisplay? = null

    /**
     * Real pixel size of the default display, set by init; it stays 0 until init runs.
     */
    private var width = 0
    private var height = 0

    /**
     * A soft reference lets the context be collected; the later get()!! throws if that has
     * happened.
     */
    private var refContext: SoftReference<Context>? = null

    private var onShotListener: OnShotListener? = null
    private var localUrl: String = ""

    companion object {
        @Volatile
        private var sManager: ScreenshotManage? = null

        val instance: ScreenshotManage
            get() {
                if (sManager == null) {
                    synchronized(ScreenshotManage::class.java) {
                        if (sManager == null) {
                            sManager = ScreenshotManage()
                        }
                    }
                }
                return sManager!!
            }
    }

    fun init(context: Context, shotListener: OnShotListener) {
        this.onShotListener = shotListener
        refContext = SoftReference<Context>(context)
        // getRealMetrics counts the system bar areas, so the size matches the whole screen rather
        // than the app window.
        val wm = refContext!!.get()!!.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val defaultDisplay = wm.defaultDisplay
        val dm = DisplayMetrics()
        defaultDisplay.getRealMetrics(dm)
        width = dm.widthPixels
        height = dm.heightPixels
    }

    /**
     * 初始化ImageReader
     */
    private fun initImageReader() {
        //这里一定要注意下，architecture下maxImages与acquireLatestImage()或
        //acquireNextImage()配对使用clearBuffer问题，maxImages>=2;
        //maxImages如果为1，且acquireLatestImage()或acquireNextImage()拿了不去释放就会阻塞程序；
        //maxImages如果>=2，acquireLatestImage()或acquireNextImage()拿了内存缓冲去掉之后就会释放；
        imageReader =
            ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 1)
    }

    /**
     * 将ImageReader的surface（画布）信息作为参数，向MediaProjection请求创建VirtualDisplay，
     * 当VirtualDisplay（虚拟显示屏幕）创建成功后，屏幕上的内容会保存到Image中去
     */
    private fun virtualDisplay() {
        // The density comes from system resources, not from the stored context.
        virtualDisplay = mediaProjection!!.createVirtualDisplay(
            "screen-recorder-shot",
            width,
            height,
            Resources.getSystem().displayMetrics.densityDpi,
            DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
            imageReader!!.surface,
            null,
            null
        )
    }

    fun startScreenShot(mediaProjection: MediaProjection, localUrl: String) {
        this.mediaProjection = mediaProjection
        this.localUrl = localUrl
        initImageReader()
        virtualDisplay()

        // A null handler delivers callbacks on the calling thread's Looper.
        imageReader!!.setOnImageAvailableListener(object : ImageReader.OnImageAvailableListener {
            override fun onImageAvailable(reader: ImageReader?) {
                val image = reader!!.acquireNextImage()
                val imageWidth = image.width
                val imageHeight = image.height
                val planes = image.planes
                val buffer = planes[0].buffer
                //每个像素的间距
                val pixelStride = planes[0].pixelStride
                //总的间距
                val rowStride = planes[0].rowStride
                // Bytes each row carries beyond its pixels. For example, with width 1080,
                // pixelStride 4 and rowStride 4352, there are 4352 - 4320 = 32 padding bytes, so
                // the bitmap is 1080 + 32/4 = 1088 pixels wide and the buffer fills it exactly.
                val rowPadding = rowStride - pixelStride * imageWidth
                //创建一个Bitmap对象
                var bitmap = Bitmap.createBitmap(
                    imageWidth + rowPadding / pixelStride,
                    imageHeight, Bitmap.Config.ARGB_8888
                )
                bitmap.copyPixelsFromBuffer(buffer)
                // Crops back to the true width, dropping the padding columns.
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, imageWidth, imageHeight)
                var fos: FileOutputStream? = null
                try {
                    val file = File(this@ScreenshotManage.localUrl)
                    fos = FileOutputStream(file)
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)
                    fos.flush()
                    fos.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                } finally {
                    //不论是流是否错成功都释放
                    image.close()
                    // Closing the reader ends further callbacks, so another capture needs a new
                    // startScreenShot call.
                    reader.close()
                    if (virtualDisplay != null) {
                        virtualDisplay!!.release()
                        virtualDisplay = null
                    }
                }

                // This runs whether or not the file was written.
                val animationScreenShot = AnimationScreenShot(refContext!!.get()!!)
                animationScreenShot.takeScreenshot(bitmap,
                    object : AnimationScreenShot.OnScreenShotListener {
                        override fun onStartShot() {}
                        override fun onFinishShot(success: Boolean) {
                            onShotListener?.onScreenshotFinish()

                            // The bitmap is recycled only once the animation has finished with it.
                            if (!bitmap.isRecycled) {
                                bitmap.recycle()
                            }
                        }
                    }, true, true)
            }
        }, null)
    }

    interface OnShotListener {
        fun onScreenshotFinish()
    }
}
