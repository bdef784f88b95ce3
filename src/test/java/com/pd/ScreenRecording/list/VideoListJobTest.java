/*
 * Hosts VideoListFrag alone in a plain AppCompatActivity and works its rows through the
 * RecyclerView: titles, durations and location, the play, compress, cut, GIF and more buttons,
 * pull-to-refresh and the empty view. Fake videos come from video(), which writes a small file and
 * registers mime type and duration with ShadowMediaMetadataRetriever; frames added to that shadow
 * feed the GIF. Background work is awaited with waitFor, which idles the main looper between short
 * sleeps, and row, text and click all go through it so unbound rows are waited for.
 */
package com.pd.ScreenRecording.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.pd.ScreenRecording.R;
import com.pd.ScreenRecording.biz.main.list.VideoListFrag;
import com.pd.ScreenRecording.biz.video_play.VideoPlayAct;
import com.pd.ScreenRecording.util.file.AVFileUtil;

import io.reactivex.rxjava3.plugins.RxJavaPlugins;
import io.reactivex.rxjava3.schedulers.TestScheduler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/** Job 10: the list tab with its rows, refresh, play, GIF, delete and the empty view. */
@RunWith(RobolectricTestRunner.class)
public class VideoListJobTest {

    private AppCompatActivity mActivity;
    private RecyclerView mRv;

    @Test
    public void listShowsRowsPlaysMakesGifDeletesAndRefreshes() throws Exception {
        String dir = AVFileUtil.INSTANCE.getSCREEN_RECORD_PATH();
        // Modified times set the order: newer has the later time and is expected as row 0, so rows
        // run newest first.
        File older = video(dir + "older.mp4", 65_000, 1_000_000L);
        File newer = video(dir + "newer.mp4", 500, 2_000_000L);
        int[] colors = {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW, Color.CYAN};
        for (int i = 0; i < colors.length; i++) {
            // Five single-colour 1200×400 frames at 0 to 400 ms, so the GIF's frame order can be
            // checked by colour.
            Bitmap frame = Bitmap.createBitmap(1200, 400, Bitmap.Config.ARGB_8888);
            frame.eraseColor(colors[i]);
            ShadowMediaMetadataRetriever.addFrame(DataSource.toDataSource(newer.getPath()), i * 100_000L, frame);
        }
        showList();
        waitFor(() -> mRv.getAdapter().getItemCount() == 2);
        assertEquals("newer", text(0, R.id.tv_il_title));
        // 500 ms shows as 00:00, and 65_000 ms below as 01:05.
        assertEquals("时长: 00:00", text(0, R.id.tv_il_duration));
        assertEquals("older", text(1, R.id.tv_il_title));
        assertEquals("时长: 01:05", text(1, R.id.tv_il_duration));
        assertEquals("位置: 系统相册", text(1, R.id.tv_il_location));

        click(1, R.id.iv_il_play);
        Intent play = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(VideoPlayAct.class.getName(), play.getComponent().getClassName());
        assertEquals(older.getPath(), play.getStringExtra("key_video_path"));

        click(0, R.id.iv_il_compress);
        assertEquals("敬请期待", toast());
        // Clearing the toasts makes the next check prove the cut button showed its own toast
        // rather than reading the compress one again.
        ShadowToast.reset();
        click(0, R.id.iv_il_cut);
        assertEquals("敬请期待", toast());

        // GIF: a progress dialog, then the success toast naming a GIF made of the video's frames.
        boolean[] progressShown = {false};
        // The callback records whether a fragment named ProgressDialog ever started, since it may
        // be gone by the time the success toast appears.
        mActivity.getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentStarted(FragmentManager fm, Fragment f) {
                progressShown[0] |= f.getClass().getSimpleName().equals("ProgressDialog");
            }
        }, false);
        click(0, R.id.iv_il_gif);
        waitFor(() -> toast().startsWith("视频转gif成功!"));
        assertTrue(progressShown[0]);
        // The success toast ends with the GIF path, so cutting off the prefix gives the file.
        File gif = new File(toast().substring("视频转gif成功!".length()));
        assertEquals(AVFileUtil.INSTANCE.getSCREEN_IMG_PATH(), gif.getParent() + "/");
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(gif.getPath()));
        try (ImageInputStream in = ImageIO.createImageInputStream(gif)) {
            ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
            reader.setInput(in);
            // One GIF image per added frame: five frames in, five out.
            assertEquals(5, reader.getNumImages(true));
            BufferedImage first = reader.read(0);
            // The 1200×400 frames come out at 600×200, keeping the 3:1 ratio.
            assertEquals(600, first.getWidth());
            assertEquals(200, first.getHeight());
            // The centre pixel of image 0 is red and of image 2 blue, the colours at 0 and 200 ms,
            // so frames keep their order.
            assertEquals(0xFF0000, first.getRGB(300, 100) & 0xFFFFFF);
            assertEquals(0x0000FF, reader.read(2).getRGB(300, 100) & 0xFFFFFF);
        }

        // Pull-to-refresh finds a new recording.
        video(dir + "newest.mp4", 3_000, 3_000_000L);
        SwipeRefreshLayout srl = mActivity.findViewById(R.id.srl_fl);
        // The refresh listener is private in SwipeRefreshLayout, so it is read by reflection and
        // called directly, as a swipe would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(srl)).onRefresh();
        waitFor(() -> mRv.getAdapter().getItemCount() == 3);
        assertEquals("newest", text(0, R.id.tv_il_title));

        // Delete: cancel keeps the row, confirm removes row and file; the last one leaves the empty view.
        click(0, R.id.iv_il_more);
        dialogButton(R.id.btn_dcd_left);
        assertEquals(3, mRv.getAdapter().getItemCount());
        assertTrue(new File(dir, "newest.mp4").exists());
        for (int left = 2; left >= 0; left--) {
            // Row 0's title plus .mp4 names its file, so each pass checks that exact file is
            // removed and the data shrinks by one, from 2 to 0.
            File file = new File(dir, text(0, R.id.tv_il_title) + ".mp4");
            click(0, R.id.iv_il_more);
            dialogButton(R.id.btn_dcd_right);
            assertFalse(file.exists());
            assertEquals(left, ((BaseQuickAdapter<?, ?>) mRv.getAdapter()).getData().size());
        }
        // hasText needs the matching view to be shown, so the empty view must be visible, not only
        // present.
        assertTrue(hasText(mRv, mActivity.getString(R.string.list_empty)));
    }

    @Test
    public void emptyFolderShowsEmptyView() throws Exception {
        showList();
        waitFor(() -> hasText(mRv, mActivity.getString(R.string.list_empty)));
    }

    @Test
    public void unreadableVideoGivesGifFailureToast() throws Exception {
        // Metadata but no frames: the extractor reads none, the failure toast shows, and no GIF is
        // left in the screenshot folder; a missing folder, where listFiles gives null, counts as
        // none.
        video(AVFileUtil.INSTANCE.getSCREEN_RECORD_PATH() + "broken.mp4", 2_000, 1_000_000L);
        showList();
        waitFor(() -> mRv.getAdapter().getItemCount() == 1);
        click(0, R.id.iv_il_gif);
        waitFor(() -> "视频转gif失败!".equals(toast()));
        File[] gifs = new File(AVFileUtil.INSTANCE.getSCREEN_IMG_PATH()).listFiles();
        assertEquals(0, gifs == null ? 0 : gifs.length);
    }

    /** The GIF's progress shows at the tap; a page gone before the answer gets none, and the GIF is indexed. */
    @Test
    public void gifProgressShowsAtTheTapAndAGonePageGetsNoAnswer() throws Exception {
        File clip = video(AVFileUtil.INSTANCE.getSCREEN_RECORD_PATH() + "clip.mp4", 200, 1_000_000L);
        for (long us = 0; us <= 100_000L; us += 100_000L) {
            ShadowMediaMetadataRetriever.addFrame(DataSource.toDataSource(clip.getPath()), us,
                    Bitmap.createBitmap(60, 20, Bitmap.Config.ARGB_8888));
        }
        showList();
        waitFor(() -> mRv.getAdapter().getItemCount() == 1);
        // The IO scheduler is swapped for a TestScheduler, so GIF work queued on it waits until
        // triggerActions, letting the test see the progress dialog right at the tap.
        TestScheduler io = new TestScheduler();
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> io);
        try {
            click(0, R.id.iv_il_gif);
            FragmentManager fm = mActivity.getSupportFragmentManager();
            assertTrue(fm.findFragmentByTag("ProgressDialog") != null);

            io.triggerActions();
            // The fragment is removed after the work ran but before the main looper delivers its
            // result, so the answer reaches a page that is gone.
            fm.beginTransaction().remove(fm.findFragmentById(android.R.id.content)).commitNow();
            shadowOf(Looper.getMainLooper()).idle();
            // No toast at all: toast() returns the string "null" when none was recorded.
            assertEquals("null", toast());
            assertTrue(ShadowMediaScannerConnection.getSavedPaths().stream().anyMatch(p -> p.endsWith(".gif")));
        } finally {
            // Resetting puts the real IO scheduler back for later tests, even when an assertion
            // fails.
            RxJavaPlugins.reset();
        }
    }

    /** A file whose metadata says it is a video of the given length, as the decoder would read it. */
    static File video(String path, long durationMs, long modified) throws IOException {
        // Writes 64 zero bytes, sets the modified time that orders the list, and registers mime
        // type video/mp4 and the duration as text under the file's DataSource; no frames are added
        // here.
        File file = new File(path);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[64]);
        }
        file.setLastModified(modified);
        DataSource source = DataSource.toDataSource(path);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_MIMETYPE, "video/mp4");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(durationMs));
        return file;
    }

    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 300 rounds of a 20 ms sleep and a main-looper idle, about 6 s, so background
        // threads can post results that the idle then runs.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    private void showList() {
        mActivity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // commitNow adds the fragment synchronously, so its RecyclerView can be found right after.
        mActivity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, VideoListFrag.newInstance()).commitNow();
        mRv = mActivity.findViewById(R.id.rv_fl);
    }

    private View row(int position) throws InterruptedException {
        // Waits until the row at that position is bound, since the list fills after background
        // loading.
        waitFor(() -> mRv.findViewHolderForAdapterPosition(position) != null);
        return mRv.findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(int position, int id) throws InterruptedException {
        return ((TextView) row(position).findViewById(id)).getText().toString();
    }

    private void click(int position, int id) throws InterruptedException {
        row(position).findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void dialogButton(int id) {
        // The delete dialog is found under the tag VideoListFrag, and its buttons are in the
        // fragment's own view.
        DialogFragment dialog = (DialogFragment) mActivity.getSupportFragmentManager().findFragmentByTag("VideoListFrag");
        dialog.getView().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The latest toast's text; ToastUtils shows it in a view of its own. */
    static String toast() {
        Toast toast = ShadowToast.getLatestToast();
        return toast == null ? "null" : String.valueOf(firstText(toast.getView()));
    }

    private static String firstText(View view) {
        // Depth first: the first TextView with text, in child order, is the answer; empty
        // TextViews are skipped.
        if (view instanceof TextView && ((TextView) view).length() > 0) {
            return ((TextView) view).getText().toString();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String text = firstText(((ViewGroup) view).getChildAt(i));
                if (text != null) {
                    return text;
                }
            }
        }
        return null;
    }

    private static boolean hasText(View view, String text) {
        // A matching TextView counts only if shown; a hidden match returns false and the search
        // goes on with its siblings.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view.isShown();
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (hasText(group.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
