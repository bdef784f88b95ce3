/*
 * Enum singleton that shows a live front-camera preview in a floating window. init() creates a
 * SurfaceView and opens the camera; once the surface exists, the camera is configured and previews
 * onto it. show() wraps the view in a FloatWindow stored under TAG, and hide() releases the camera
 * and destroys that window. init() must run before show(), which reads mContext and mSurfaceView.
 */
package com.pd.ScreenRecording.widgets.float_camera;

import android.content.Context;
import android.hardware.Camera;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.yhao.floatwindow.FloatWindow;
import com.yhao.floatwindow.ViewStateListener;

import java.io.IOException;
import java.util.List;

public enum FloatCamera implements IFloatCamera {
    INSTANCE;

    /**
     * Key for the FloatWindow; show() and hide() look the window up by it.
     */
    private static final String TAG = "TAG";
    private Context mContext;
    private SurfaceHolder mSurfaceHolder;
    private Camera mCamera;
    private SurfaceView mSurfaceView;
    private ViewStateListener mViewStateListener;
    private int screenWidth, screenHeight;


    public void init(Context context) {
        // Rebuilds only when the view or camera is missing, e.g. after hide() has nulled mCamera;
        // a repeat call with both present does nothing.
        if (mSurfaceView == null || mCamera == null) {
            mContext = context;
            mSurfaceView = new SurfaceView(mContext.getApplicationContext());
            mSurfaceHolder = mSurfaceView.getHolder();
            mSurfaceHolder.addCallback(new SurfaceHolder.Callback() {
                @Override
                public void surfaceCreated(SurfaceHolder holder) {
                    // If opening the camera failed, no preview starts and the window stays blank.
                    if (mCamera != null) {
                        startPreview(mCamera, holder);
                    }
                }

                @Override
                public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

                }

                @Override
                public void surfaceDestroyed(SurfaceHolder holder) {

                }
            });

            if (mCamera == null) {
                mCamera = getCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
            }
        }
    }

    @Override
    public void show() {

        FloatWindow.with(mContext.getApplicationContext())
                .setView(mSurfaceView)
                .setTag(TAG)
                .setWidth(0, 0.4f) //设置悬浮控件宽高
                .setHeight(1, 0.3f)
                /**移动方式**/
                .setMoveType(2)
                /**View变化监听**/
                .setViewStateListener(mViewStateListener)
                /**系统浮窗的一些设置,均设置为false即为普通浮窗**/
                .setDesktopShow(true)
                .build();
        FloatWindow.get(TAG).show();
        Log.d("FloatCamera", "show: ");
    }



    @Override
    public void hide() {
        // After this, init() must run again before show(), or no camera will be previewing.
        releaseCamera();
        FloatWindow.destroy(TAG);
        Log.d("FloatCamera", "hide: ");
    }

    private Camera getCamera(int id) {
        try {
            // A failure such as the camera being in use is logged and returned as null.
            return Camera.open(id);
        } catch (Exception e) {
            Log.d(FloatCamera.class.getSimpleName(), "getCamera error: " + e.getLocalizedMessage());
        }
        return null;
    }

    /**
     * The preview is rotated 90 degrees whatever the device's orientation.
     */
    private void startPreview(Camera camera, SurfaceHolder holder) {
        try {
            setupCamera(camera);
            camera.setPreviewDisplay(holder);
            camera.setDisplayOrientation(90);
            camera.startPreview();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Errors are only logged, so the preview still starts with any parameters already applied.
     */
    private void setupCamera(Camera camera) {
        try {
            // The screen size is read first: the preview and picture sizes are chosen for its width.
            DisplayMetrics outMetrics = mContext.getResources().getDisplayMetrics();
            screenWidth = outMetrics.widthPixels;
            screenHeight = outMetrics.heightPixels;
            Camera.Parameters parameters = camera.getParameters();
            // 设置连续对焦
            List<String> focusModes = parameters.getSupportedFocusModes();
            // Continuous focus is set only if the camera lists it; otherwise the default mode
            // stays.
            if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }
            // 获取预览尺寸
            Camera.Size bestPreviewSize = CameraUtil.getInstance().getPropSizeForHeight(parameters.getSupportedPreviewSizes(), screenWidth);
            parameters.setPreviewSize(bestPreviewSize.width, bestPreviewSize.height);
            // 获取照片尺寸
            Camera.Size pictureSize = CameraUtil.getInstance().getPropSizeForHeight(parameters.getSupportedPictureSizes(), screenWidth);
            parameters.setPictureSize(pictureSize.width, pictureSize.height);
            // 设置参数
            camera.setParameters(parameters);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(screenWidth, screenHeight);
            mSurfaceView.setLayoutParams(params);
        } catch (Exception e) {
            Log.d("FloatCamera", "setupCamera: error: " + e.getLocalizedMessage());
        }
    }

    private void releaseCamera() {
        if (mCamera != null) {
            // The callback is cleared before stopping, and mCamera is nulled so init() opens a
            // fresh camera.
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }
}
