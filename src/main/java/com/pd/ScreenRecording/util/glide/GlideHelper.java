package com.pd.ScreenRecording.util.glide;

import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.Locale;

/**
 * Glide loads used by the list and preview screens.
 */
public class GlideHelper {

    private static final String[] IMAGE_SUFFIXES = {".png", ".jpg", ".jpeg", ".webp", ".gif", ".bmp"};

    /**
     * Shows the video's frame at frameTimeMs in the view; an image file is shown as itself.
     */
    public static void loadVideoThumb(ImageView view, String path, long frameTimeMs) {
        if (isImage(path)) {
            Glide.with(view).load(path).into(view);
        } else {
            // Glide's frame option is in microseconds.
            Glide.with(view).load(path).apply(RequestOptions.frameOf(frameTimeMs * 1000)).into(view);
        }
    }

    private static boolean isImage(String path) {
        String lower = path == null ? "" : path.toLowerCase(Locale.US);
        for (String suffix : IMAGE_SUFFIXES) {
            if (lower.endsWith(suffix)) {
                return true;
            }
        }
        return false;
    }
}
