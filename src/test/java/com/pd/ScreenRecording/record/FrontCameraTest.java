/*
 * Checks that a recording started with the front-camera setting on opens the front camera in one
 * floating preview window, that the camera previews once that window's surface exists, and that a
 * stop command releases the camera and removes the window. The setup order matters: preferences
 * are cleared before the setting is written, and the setting is written before
 * RecordHost.recordWithConsent starts the service. The finally block destroys the service and
 * removes the compatibility delegate that projectionAsTargetSdk installed, so neither leaks into
 * later tests.
 */
package com.pd.ScreenRecording.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.compat.Compatibility;
import android.content.Intent;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.pd.ScreenRecording.services.recording_service.RecordingService;
import com.pd.ScreenRecording.sp.SPManager;
import com.pd.ScreenRecording.widgets.float_camera.FloatCamera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/** Job 17: the floating front camera while recording. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class FrontCameraTest {

    @Test
    public void recordingShowsTheFrontCameraAndStopReleasesIt() {
        RecordHost.clearPrefs();
        RecordHost.addEncoders();
        RecordHost.projectionAsTargetSdk();
        // Must come after clearPrefs, which would otherwise wipe this setting.
        SPManager.INSTANCE.setFrontCamera(true);
        // Passing null makes recordWithConsent build and start a new RecordingService with the
        // granted-consent intent.
        ServiceController<RecordingService> service = RecordHost.recordWithConsent(null);
        try {
            assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, ShadowCamera.getLastOpenedCameraId());
            List<View> windows = RecordHost.windows("FloatWindow:TAG:desktop");
            assertEquals(1, windows.size());
            SurfaceView preview = (SurfaceView) windows.get(0);
            assertEquals(View.VISIBLE, preview.getVisibility());

            // the phone creates the preview surface; the camera then previews into it
            SurfaceHolder holder = preview.getHolder();
            // Robolectric's fake holder does not create a surface on its own, so the test calls
            // every registered callback itself; the preview assertion below depends on this step.
            for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
                callback.surfaceCreated(holder);
            }
            // FloatCamera's camera is read from its private field by name, so renaming mCamera
            // breaks this line.
            Camera camera = ReflectionHelpers.getField(FloatCamera.INSTANCE, "mCamera");
            assertTrue(shadowOf(camera).isPreviewing());
            // sizes chosen for the 720 px screen width: the preview size of height nearest to it
            assertEquals(480, camera.getParameters().getPreviewSize().height);

            // The stop arrives as startId 2, following the startId 1 that recordWithConsent used.
            service.withIntent(new Intent(RecordHost.app(), RecordingService.class)
                    .setAction(RecordingService.SCREEN_RECORDING_STOP)).startCommand(0, 2);
            assertTrue(shadowOf(camera).isReleased());
            assertTrue(RecordHost.windows("FloatWindow:TAG:desktop").isEmpty());
        } finally {
            // Runs even after a failed assertion, so the service and its camera are torn down for
            // the next test.
            service.destroy();
            Compatibility.clearBehaviorChangeDelegate();
        }
    }
}
