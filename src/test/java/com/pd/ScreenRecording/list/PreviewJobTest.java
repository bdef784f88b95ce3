/*
 * Drives PreviewAct the way the recorder starts it, through actionStart, and checks each button:
 * for a recording, play hands the path to VideoPlayAct, delete asks through a two-choice dialog
 * and save returns to the main screen's list tab; for a screenshot, play is hidden and the delete
 * icon removes the file at once. Each screen is built with Robolectric and the main looper is
 * idled so posted work runs before the assertions.
 */
package com.pd.ScreenRecording.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.pd.ScreenRecording.R;
import com.pd.ScreenRecording.biz.main.MainAct;
import com.pd.ScreenRecording.biz.preview.PreviewAct;
import com.pd.ScreenRecording.biz.video_play.VideoPlayAct;
import com.pd.ScreenRecording.util.file.AVFileUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/** Job 9: the preview after a recording or a screenshot. */
@RunWith(RobolectricTestRunner.class)
public class PreviewJobTest {

    private final Application mApp = RuntimeEnvironment.getApplication();

    @Test
    public void previewShowsPlaysDeletesAndSaves() throws Exception {
        // 83_000 ms is 1 min 23 s, the 01:23 asserted on the time label.
        File video = VideoListJobTest.video(AVFileUtil.INSTANCE.getSCREEN_RECORD_PATH() + "rec.mp4", 83_000, 1_000L);

        // Play opens the player with the path and closes the preview.
        PreviewAct act = open(false, video.getPath());
        assertEquals("01:23", ((TextView) act.findViewById(R.id.tv_ap_time)).getText().toString());
        assertEquals(View.VISIBLE, act.findViewById(R.id.iv_ap_play).getVisibility());
        act.findViewById(R.id.iv_ap_play).performClick();
        Intent next = shadowOf(act).getNextStartedActivity();
        assertEquals(VideoPlayAct.class.getName(), next.getComponent().getClassName());
        assertEquals(video.getPath(), next.getStringExtra("key_video_path"));
        assertTrue(act.isFinishing());

        // The delete button asks first: cancel keeps the file, confirm deletes it and closes.
        act = open(false, video.getPath());
        act.findViewById(R.id.btn_ap_delete).performClick();
        // The left button is the cancel choice: the file and the screen both stay.
        confirm(act, R.id.btn_dcd_left);
        assertTrue(video.exists());
        assertFalse(act.isFinishing());
        // turned while asking: the rebuilt screen drops the dialog, whose texts and buttons are
        // gone, and asks afresh
        ActivityController<PreviewAct> turned = Robolectric.buildActivity(PreviewAct.class, act.getIntent()).setup();
        // A second screen is built from the same intent and its dialog opened before recreate, to
        // see what survives the rebuild.
        turned.get().findViewById(R.id.btn_ap_delete).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        act = turned.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        // After recreation no fragment is found under the dialog's tag, so the dialog was not
        // restored.
        assertNull(act.getSupportFragmentManager().findFragmentByTag("DoubleChoiceDialog"));
        act.findViewById(R.id.btn_ap_delete).performClick();
        // The right button confirms: the file is deleted and the screen finishes.
        confirm(act, R.id.btn_dcd_right);
        assertFalse(video.exists());
        assertTrue(act.isFinishing());

        // Save goes back to the list tab.
        act = open(false, video.getPath());
        act.findViewById(R.id.btn_ap_save).performClick();
        assertMainListTab(act);
    }

    @Test
    public void screenshotShowsImageWithoutPlayAndDeleteIconDeletesAtOnce() throws Exception {
        File png = new File(AVFileUtil.INSTANCE.getSCREEN_IMG_PATH() + "shot.png");
        png.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.MAGENTA);
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        PreviewAct act = open(true, png.getPath());
        assertEquals(View.GONE, act.findViewById(R.id.iv_ap_play).getVisibility());
        ImageView image = act.findViewById(R.id.iv_ap_screenshot);
        // The image is set asynchronously, so the test polls until the ImageView holds a drawable.
        VideoListJobTest.waitFor(() -> image.getDrawable() != null);

        // Unlike the recording's delete button, this icon removes the file with no dialog and then
        // goes to the list tab.
        act.findViewById(R.id.iv_ap_delete).performClick();
        assertFalse(png.exists());
        assertMainListTab(act);
    }

    @Test
    public void noPathClosesTheScreen() {
        // An intent with no path extra makes the screen finish during setup.
        PreviewAct act = Robolectric.buildActivity(PreviewAct.class, new Intent(mApp, PreviewAct.class)).setup().get();
        assertTrue(act.isFinishing());
    }

    /** Starts the preview the way the recorder does and builds the screen it asked for. */
    private PreviewAct open(boolean isScreenshot, String path) {
        // actionStart only fires an intent from the application context, so the test takes it back
        // from the shadow and builds the activity from it.
        PreviewAct.actionStart(mApp, isScreenshot, path);
        Intent intent = shadowOf(mApp).getNextStartedActivity();
        PreviewAct act = Robolectric.buildActivity(PreviewAct.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return act;
    }

    private static void confirm(PreviewAct act, int buttonId) {
        // Idling first lets the dialog fragment's transaction run, so findFragmentByTag can find
        // it; its buttons are in the fragment's own view.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) act.getSupportFragmentManager().findFragmentByTag("DoubleChoiceDialog");
        assertNotNull(dialog);
        dialog.getView().findViewById(buttonId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void assertMainListTab(PreviewAct act) {
        Intent next = shadowOf(act).getNextStartedActivity();
        assertEquals(MainAct.class.getName(), next.getComponent().getClassName());
        // The default 0 makes a missing extra fail here, since the list tab is index 1.
        assertEquals(1, next.getIntExtra("key_pager_index", 0));
        assertTrue(act.isFinishing());
    }
}
