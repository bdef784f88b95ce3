/*
 * Checks that a screenshot command saves one screen frame as a PNG, indexes it and plays an
 * animation, with the float ball hidden first and shown again afterwards. The nested shadow
 * replaces how a captured image's planes are made and gives each frame one plane copied from the
 * Bitmap in its static screen field. The test finds the ImageReader inside ScreenshotManage by
 * reflection and builds a Bitmap of its size. It stores that Bitmap in the shadow before posting a
 * canvas on the reader's surface, because posting the canvas is what delivers the frame.
 * Choreographer is paused, so the animation advances only as the test moves the clock.
 */
package com.pd.ScreenRecording.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.app.Activity;
import android.compat.Compatibility;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ImageReader;
import android.view.Surface;

import com.bratalia.screenrecord.library.screenshot.ScreenshotManage;
import com.pd.ScreenRecording.event.video_list.GetImgListEvent;
import com.pd.ScreenRecording.services.floating_service.FloatingService;
import com.pd.ScreenRecording.services.recording_service.RecordingService;
import com.pd.ScreenRecording.sp.SPManager;
import com.pd.ScreenRecording.util.file.AVFileUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import javax.imageio.ImageIO;

/** Job 8: the screenshot command captures one screen frame into a PNG. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScreenshotTest.ShadowScreenFrame.class)
public class ScreenshotTest {

    /**
     * The phone's part: the frame the display renders into the capture's ImageReader. Robolectric's
     * legacy graphics keep no pixels in a surface, so the frame's one plane comes from {@link #screen}.
     */
    @Implements(className = "android.media.ImageReader$SurfaceImage", isInAndroidSdk = false)
    public static class ShadowScreenFrame extends ShadowImageReader.ShadowSurfaceImage {
        /**
         * Static because Robolectric creates the shadow itself; the test must set it before a
         * frame is posted, since nativeCreatePlanes reads it.
         */
        static Bitmap screen;
        /**
         * The real SurfaceImage this shadow belongs to, passed to the plane as its owner.
         */
        @RealObject
        Object image;

        @Implementation
        protected Object nativeCreatePlanes(int numPlanes, int format, long usage) throws Exception {
            // A direct buffer in native byte order, as large as the bitmap: width times height
            // times 4 bytes for ARGB_8888.
            ByteBuffer pixels = ByteBuffer.allocateDirect(screen.getByteCount()).order(ByteOrder.nativeOrder());
            screen.copyPixelsToBuffer(pixels);
            // copyPixelsToBuffer leaves the position at the end, so it is set back to 0 for
            // whoever reads the plane.
            pixels.rewind();
            // SurfacePlane is a hidden inner class, so it is loaded by name and built through
            // reflection.
            Class<?> planeClass = Class.forName("android.media.ImageReader$SurfaceImage$SurfacePlane");
            Object planes = Array.newInstance(planeClass, 1);
            // The row stride is the bitmap's row bytes and the pixel stride is 4, one ARGB_8888
            // pixel.
            Array.set(planes, 0, ReflectionHelpers.callConstructor(planeClass, from(image.getClass(), image),
                    from(int.class, screen.getRowBytes()), from(int.class, 4), from(ByteBuffer.class, pixels)));
            return planes;
        }
    }

    @Test
    public void screenshotSavesTheFrameAsPngAndIndexesIt() throws Exception {
        RecordHost.clearPrefs();
        RecordHost.projectionAsTargetSdk();
        // Stored on, so the show command further down brings the ball's window back.
        SPManager.INSTANCE.setShowFloatButton(true);
        RecordHost.Events events = new RecordHost.Events();
        ServiceController<FloatingService> floating = Robolectric.buildService(FloatingService.class).create();
        RecordingService.actionStart(RecordHost.app(), RecordingService.SCREENSHOT, RecordHost.consentData(),
                Activity.RESULT_OK);
        ServiceController<RecordingService> service = Robolectric.buildService(RecordingService.class,
                RecordHost.nextService(RecordingService.SCREENSHOT)).create().startCommand(0, 1);
        // frames come with the clock, so the animation can be seen running
        ShadowChoreographer.setPaused(true);
        try {
            // The ball is hidden before the capture, and its window must be gone.
            floating.withIntent(RecordHost.nextService(FloatingService.FLOAT_BALL_HIDE)).startCommand(0, 1);
            assertTrue(RecordHost.windows("FloatBall").isEmpty());
            // 1000 ms of clock pass before the reader is read on the next line.
            RecordHost.idle(1000);

            // the screen: blue with a red top-left corner, rendered into the capture's reader
            ImageReader reader = ReflectionHelpers.getField(ScreenshotManage.Companion.getInstance(), "imageReader");
            // Same size as the reader, so its row bytes match the frame the reader expects.
            Bitmap screen = Bitmap.createBitmap(reader.getWidth(), reader.getHeight(), Bitmap.Config.ARGB_8888);
            screen.eraseColor(Color.BLUE);
            int[] red = new int[20 * 10];
            Arrays.fill(red, Color.RED);
            // Red fills a 20 by 10 block at the top left with stride 20, so (19, 9) is its last
            // red pixel and (20, 10) the first blue one diagonally past it.
            screen.setPixels(red, 0, 20, 0, 0, 20, 10);
            ShadowScreenFrame.screen = screen;
            Surface surface = reader.getSurface();
            // Locking and posting an empty canvas makes the reader receive a frame, whose planes
            // come from the shadow above.
            surface.unlockCanvasAndPost(surface.lockCanvas(null));
            RecordHost.idle(0);

            // Only .png files count, and exactly one must be there.
            File[] shots = new File(AVFileUtil.INSTANCE.getSCREEN_IMG_PATH()).listFiles((d, n) -> n.endsWith(".png"));
            assertEquals(1, shots.length);
            BufferedImage png = ImageIO.read(shots[0]);
            assertEquals(screen.getWidth(), png.getWidth());
            // Color constants are ARGB ints, the same form getRGB returns, so the two compare
            // directly.
            assertEquals(Color.RED, png.getRGB(19, 9));
            assertEquals(Color.BLUE, png.getRGB(20, 10));
            assertEquals(1, RecordHost.windows("ScreenshotAnimation").size());

            // about 1.5 s of frames, one by one as the display asks for them
            for (int frame = 0; frame < 125; frame++) RecordHost.idle(16);
            assertTrue(RecordHost.windows("ScreenshotAnimation").isEmpty());
            // After the animation, the PNG must have been given to the media scanner and exactly
            // one image list event posted.
            assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(shots[0].getPath()));
            assertEquals(1, events.of(GetImgListEvent.class).size());
            floating.withIntent(RecordHost.nextService(FloatingService.FLOAT_BALL_SHOW)).startCommand(0, 2);
            assertEquals(1, RecordHost.windows("FloatBall").size());
            // screenshots alone never bind the float service, so closing unbinds nothing (a phone
            // throws for an unknown connection)
            shadowOf(RecordHost.app()).setUnbindServiceShouldThrowIllegalArgument(true);
        } finally {
            // Cleanup sits in finally, so a failed check still destroys both services and closes
            // the collector.
            service.destroy();
            floating.destroy();
            events.close();
            Compatibility.clearBehaviorChangeDelegate();
        }
    }
}
