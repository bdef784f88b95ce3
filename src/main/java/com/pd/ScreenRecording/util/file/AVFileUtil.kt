package com.pd.ScreenRecording.util.file

import android.content.Context
import android.media.MediaMetadataRetriever
import android.media.MediaScannerConnection
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import com.vallelia.screen.record.bean.VideoInfo
import java.io.File

/**
 * Where recordings and screenshots live (the phone's shared DCIM / Pictures storage, so they show
 * in the system gallery) and the file operations on them.
 */
object AVFileUtil {
    private const val TAG = "AVFileUtil"
    private const val FOLDER = "ScreenRecording"

    /** Folder of the recorded videos, ending in "/". */
    val SCREEN_RECORD_PATH: String
        get() = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
            .absolutePath + "/" + FOLDER + "/"

    /** Folder of the screenshots and GIFs, ending in "/". */
    val SCREEN_IMG_PATH: String
        get() = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
            .absolutePath + "/" + FOLDER + "/"

    fun createDirectory(path: String) {
        val dir = File(path)
        if (!dir.exists() && !dir.mkdirs()) {
            Log.w(TAG, "createDirectory: cannot create $path")
        }
    }

    /** Lets the media store (and so the gallery) know about a new file. */
    fun indexFile(context: Context, path: String?) {
        if (path.isNullOrEmpty()) return
        MediaScannerConnection.scanFile(context, arrayOf(path), null) { p, uri ->
            Log.d(TAG, "indexFile: $p -> $uri")
        }
    }

    /**
     * Deletes the file and its media-store entry; false when neither was there.
     */
    fun deleteFile(context: Context, path: String?, isScreenshot: Boolean): Boolean {
        if (path.isNullOrEmpty()) return false
        val file = File(path)
        val fileDeleted = file.isFile && file.delete()
        val uri = if (isScreenshot) MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        else MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        val rows = try {
            context.contentResolver.delete(uri, MediaStore.MediaColumns.DATA + "=?", arrayOf(path))
        } catch (e: RuntimeException) {
            Log.w(TAG, "deleteFile: media store entry of $path", e)
            0
        }
        return fileDeleted || rows > 0
    }

    /**
     * One VideoInfo per video file in the folder, newest first. Whether a file is a video and its
     * duration come from its metadata; an empty or missing folder gives an empty list.
     */
    fun getVideos(folder: String): List<BaseObservableBean> {
        val files = File(folder).listFiles { f -> f.isFile } ?: return emptyList()
        val sorted = files.sortedWith(compareByDescending<File> { it.lastModified() }.thenByDescending { it.name })
        val videos = ArrayList<BaseObservableBean>()
        for (file in sorted) {
            readVideoInfo(file)?.let { videos.add(it) }
        }
        return videos
    }

    private fun readVideoInfo(file: File): VideoInfo? {
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(file.absolutePath)
            val mimeType = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE)
            val hasVideo = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO)
            if (mimeType?.startsWith("video/") != true && hasVideo != "yes") return null
            val info = VideoInfo()
            info.name = file.nameWithoutExtension
            info.displayName = file.name
            info.mimeType = mimeType
            info.path = file.absolutePath
            info.size = file.length()
            info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM)
            info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST)
            info.duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                ?.toLongOrNull() ?: 0L
            return info
        } catch (e: RuntimeException) {
            // Not a media file the decoder can read.
            Log.d(TAG, "getVideos: skip ${file.name}: ${e.message}")
            return null
        } finally {
            try {
                retriever.release()
            } catch (e: Exception) {
                Log.w(TAG, "getVideos: release", e)
            }
        }
    }
}
