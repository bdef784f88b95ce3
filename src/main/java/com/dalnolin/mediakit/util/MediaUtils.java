/*
 * Static helpers shared by the media code. They read raw resources as text, upload bitmaps into GL
 * textures, and read duration and display size through one extract helper around
 * MediaMetadataRetriever. clampSize fits a requested video size to what the first matching encoder
 * accepts.
 */
package com.dalnolin.mediakit.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Log;
import android.util.Range;
import android.util.Size;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public final class MediaUtils {
    private static final String TAG = "MediaUtils";

    private MediaUtils() {
    }

    /**
     * The raw resource as UTF-8 text, e.g. a shader source.
     */
    public static String readRawResource(Resources resources, int resId) {
        // Try-with-resources closes the stream on every path; an IOException becomes an unchecked
        // IllegalStateException naming the resource id.
        try (InputStream in = resources.openRawResource(resId)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // Copies 4 KB chunks until read reports end of stream, then decodes all bytes at once
            // so multi-byte characters split across chunks stay intact.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read raw resource " + resId, e);
        }
    }

    /**
     * Uploads the bitmap into a new 2D texture (usedTexId -1) or into usedTexId, and returns the
     * texture id. A null bitmap returns usedTexId unchanged.
     */
    public static int loadTexture(Bitmap bitmap, int usedTexId, boolean recycle) {
        if (bitmap == null) {
            return usedTexId;
        }
        int[] textures = new int[1];
        // -1 asks for a new texture, set once to linear filtering and clamp-to-edge. The reuse
        // branch uses texSubImage2D, which keeps the existing storage, so the bitmap must fit
        // inside that texture's size.
        if (usedTexId == -1) {
            GLES20.glGenTextures(1, textures, 0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        } else {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, usedTexId);
            GLUtils.texSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, bitmap);
            textures[0] = usedTexId;
        }
        // Unbinding keeps later GL calls from changing this texture by accident.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        // Recycling comes after the upload, once GL holds its own copy of the pixels.
        if (recycle) {
            bitmap.recycle();
        }
        return textures[0];
    }

    /**
     * Duration in ms from the file's metadata; 0 when unknown or unreadable.
     */
    public static long getDurationMs(Context context, Uri uri) {
        // extract leaves null when the key is absent or the file unreadable, and null maps to 0,
        // like a non-numeric value does.
        String value = extract(context, uri, MediaMetadataRetriever.METADATA_KEY_DURATION)[0];
        try {
            return value == null ? 0 : Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Display size from the metadata (width and height swapped for a 90 / 270 rotation), or null.
     */
    public static Size getVideoSize(Context context, Uri uri) {
        String[] values = extract(context, uri,
                MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH,
                MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT,
                MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
        try {
            // A missing width or height throws NullPointerException on trim and gives null, while
            // a missing rotation counts as 0. For example, 1920 x 1080 with rotation 90 becomes
            // Size(1080, 1920).
            int width = Integer.parseInt(values[0].trim());
            int height = Integer.parseInt(values[1].trim());
            int rotation = values[2] == null ? 0 : Integer.parseInt(values[2].trim());
            return rotation % 180 != 0 ? new Size(height, width) : new Size(width, height);
        } catch (NullPointerException | NumberFormatException e) {
            return null;
        }
    }

    /**
     * Returns one slot per key in key order, each null if that key is absent or setDataSource
     * failed; the failure is only logged. The retriever is always released, and errors from
     * release are ignored.
     */
    private static String[] extract(Context context, Uri uri, int... keys) {
        String[] values = new String[keys.length];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(context, uri);
            for (int i = 0; i < keys.length; i++) {
                values[i] = retriever.extractMetadata(keys[i]);
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "Cannot read metadata of " + uri, e);
        } finally {
            try {
                retriever.release();
            } catch (IOException | RuntimeException ignored) {
                // nothing to release
            }
        }
        return values;
    }

    /**
     * A size the first encoder of mime supports, kept within its ranges and alignment and scaled
     * down with the aspect ratio when the pair is not supported. Without such an encoder the size
     * is only made even.
     */
    public static Size clampSize(String mime, int width, int height) {
        MediaCodecInfo.VideoCapabilities caps = null;
        // Takes the first encoder in list order that advertises the mime, compared
        // case-insensitively, and stops both loops there.
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            if (!info.isEncoder()) continue;
            for (String type : info.getSupportedTypes()) {
                if (type.equalsIgnoreCase(mime)) {
                    caps = info.getCapabilitiesForType(type).getVideoCapabilities();
                    break;
                }
            }
            if (caps != null) break;
        }
        if (caps == null) {
            // Clearing the lowest bit rounds each side down to even, so 1081 becomes 1080.
            return new Size(width & ~1, height & ~1);
        }
        int wAlign = caps.getWidthAlignment();
        int hAlign = caps.getHeightAlignment();
        // The width is clamped and the height scaled by the same ratio. For example, 3840 x 2160
        // with widths capped at 1920 gives w = 1920 and h = 1080.
        int w = caps.getSupportedWidths().clamp(width);
        int h = Math.round((float) height * w / width);
        // Allowed heights depend on the width and are queried with the aligned width. A too-tall h
        // shrinks w by the same ratio and is set to the upper bound.
        Range<Integer> heights = caps.getSupportedHeightsFor(align(w, wAlign));
        if (h > heights.getUpper()) {
            w = Math.round((float) w * heights.getUpper() / h);
            h = heights.getUpper();
        }
        w = align(w, wAlign);
        // The height is clamped to the range first and then rounded down to a multiple of its
        // alignment.
        h = align(heights.clamp(h), hAlign);
        // Halve until the pair is supported, e.g. a 4K request on a 1080p-only encoder
        while (!caps.isSizeSupported(w, h) && w > wAlign * 2 && h > hAlign * 2) {
            w = align(w / 2, wAlign);
            h = align(h / 2, hAlign);
        }
        return new Size(w, h);
    }

    private static int align(int value, int alignment) {
        // Rounds down to a multiple but never below one alignment, so align(1083, 16) = 1072 and
        // align(10, 16) = 16.
        return Math.max(alignment, value / alignment * alignment);
    }
}
