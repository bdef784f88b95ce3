package com.pd.ScreenRecording.widgets.float_camera;

import android.hardware.Camera;

import java.util.List;

/**
 * Picks camera sizes for FloatCamera.
 */
public class CameraUtil {

    private static final CameraUtil sInstance = new CameraUtil();

    public static CameraUtil getInstance() {
        return sInstance;
    }

    private CameraUtil() {
    }

    /**
     * The supported size whose height is closest to the given height; the first one wins a tie.
     * Null when there is none.
     */
    public Camera.Size getPropSizeForHeight(List<Camera.Size> sizes, int height) {
        if (sizes == null) return null;
        Camera.Size best = null;
        int bestDiff = Integer.MAX_VALUE;
        for (Camera.Size size : sizes) {
            int diff = Math.abs(size.height - height);
            if (diff < bestDiff) {
                best = size;
                bestDiff = diff;
            }
        }
        return best;
    }
}
