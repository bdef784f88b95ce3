package com.pd.ScreenRecording.util.file;

import android.media.MediaMetadataRetriever;
import android.util.Log;

/**
 * Reads facts about audio / video files from their metadata.
 */
public class AudioVideoUtils {
    private static final String TAG = "AudioVideoUtils";

    /**
     * The duration in ms from the file's metadata; 0 when the file can't be read or has none.
     */
    public static long getVideoDuration(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return duration == null ? 0 : Long.parseLong(duration);
        } catch (RuntimeException e) {
            Log.d(TAG, "getVideoDuration: " + path + ": " + e.getMessage());
            return 0;
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                Log.w(TAG, "getVideoDuration: release", e);
            }
        }
    }
}
