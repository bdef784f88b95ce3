/*
 * Tests the video player and video compress screens end to end under Robolectric, driving each
 * activity through its real layout and the shared MediaKit singleton. The video helper writes a
 * sized file in app storage and registers fake duration and 1920x1080 metadata for its path, so
 * the screens read those values without real media. waitFor advances both real time and the shadow
 * main-looper clock, because the player and MediaKit report back from background threads. The
 * shadow file holds no decodable media, so each run ends in the screens' error paths. tearDown
 * clears the static MediaKit so a job started in one test cannot reach the next.
 */
package com.pd.ScreenRecording.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.dalnolin.mediakit.MediaKit;
import com.dalnolin.mediakit.config.FilterConfig;
import com.dalnolin.mediakit.render.filter.GlFilterType;
import com.dalnolin.mediakit.render.gl.GlMediaItem;
import com.dalnolin.mediakit.render.gl.GlMergeVideoView;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.Player;
import com.pd.ScreenRecording.R;
import com.pd.ScreenRecording.biz.video_compress.VideoCompressAct;
import com.pd.ScreenRecording.biz.video_play.VideoPlayAct;
import com.pd.ScreenRecording.util.file.AVFileUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.RandomAccessFile;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Jobs 11 (player) and 12 (compress). */
@RunWith(RobolectricTestRunner.class)
public class MediaJobsTest {

    @After
    public void tearDown() {
        // MediaKit.mediaKit is static and outlives a test; cancelling it stops a job still running
        // from the compress test before the reference is dropped.
        if (MediaKit.mediaKit != null) MediaKit.mediaKit.cancel();
        MediaKit.mediaKit = null;
    }

    /** A video file of the given byte size whose metadata says 1920x1080 and durationMs. */
    static File video(String name, long durationMs, long bytes) throws Exception {
        // Files go in the app's files dir so each Robolectric run gets a fresh location.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            // setLength gives the file an exact byte count without writing content; the compress
            // screen's size labels are computed from this length.
            raf.setLength(bytes);
        }
        // Metadata is keyed by the same DataSource the app builds from the path, so any
        // MediaMetadataRetriever opened on this path returns these values.
        DataSource source = DataSource.toDataSource(file.getPath());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "" + durationMs);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1920");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "1080");
        return file;
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds of 10 ms real sleep plus 10 ms shadow time, about 5 s of each, before
        // the final assert fails the test.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            // Background loopers (the player's) run on the shadow clock, so it moves along too
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        // Re-checks after the loop so a condition that never held fails here instead of being
        // ignored.
        assertTrue(condition.getAsBoolean());
    }

    /** The latest toast's text; ToastUtils puts it in a view of its own. */
    static String toast() {
        Toast toast = ShadowToast.getLatestToast();
        // Returns the string "null" instead of null, so conditions such as equals or startsWith
        // can be polled before any toast appears.
        return toast == null ? "null" : firstText(toast.getView());
    }

    /**
     * Depth-first search in child order; returns the first TextView's text found, or null when the
     * subtree has none.
     */
    private static String firstText(View view) {
        if (view instanceof TextView) return ((TextView) view).getText().toString();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String text = firstText(((ViewGroup) view).getChildAt(i));
                if (text != null) return text;
            }
        }
        return null;
    }

    private static String text(FragmentActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void playerShowsDurationBuildsPlayerOnSurfaceSwapsButtonsAndClosesOnError() throws Exception {
        // The file holds no playable media, so the player reports an error once it loads it
        File file = video("clip.mp4", 65_000, 1024);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoPlayAct.class)
                .putExtra("key_video_path", file.getPath());
        FragmentActivity activity = Robolectric.buildActivity(VideoPlayAct.class, intent).setup().get();
        // 65,000 ms is 1 min 5 s, so the label starts at 00:00 of 01:05, and the seek bar range is
        // the duration in milliseconds.
        assertEquals("00:00/01:05", text(activity, R.id.tv_avp_time));
        assertEquals(65_000, ((SeekBar) activity.findViewById(R.id.sb_avp)).getMax());
        View play = activity.findViewById(R.id.iv_avp_play);
        View pause = activity.findViewById(R.id.iv_avp_pause);
        // Autoplay after 500 ms swaps play for pause
        waitFor(() -> pause.getVisibility() == View.VISIBLE && play.getVisibility() == View.GONE);

        GlMergeVideoView view = activity.findViewById(R.id.vv_avp);
        // The player is only built once the GL surface exists, and it is built asynchronously,
        // hence the wait for view.player.
        view.renderer.onSurfaceCreated(null, null);
        waitFor(() -> view.player != null);
        assertNotNull(view.surface);
        assertEquals(1, view.player.getMediaItemCount());
        // The media id is the file name, which other calls use to address this item.
        assertEquals("clip.mp4", view.player.getMediaItemAt(0).mediaId);
        // Completion while not playing swaps back to the play button
        view.renderer.onPlaybackStateChanged(Player.STATE_ENDED);
        assertEquals(View.VISIBLE, play.getVisibility());
        assertEquals(View.GONE, pause.getVisibility());

        // The error toast arrives only after the player has tried to load the file; the main
        // looper then needs about 1.1 s more shadow time before the activity finishes.
        waitFor(() -> "加载失败".equals(toast()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1_100));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void playerKeepsItsVolumeOverAPauseAndStopsItsClockWhenClosed() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoPlayAct.class)
                .putExtra("key_video_path", video("paused.mp4", 5_000, 1024).getPath());
        ActivityController<VideoPlayAct> controller = Robolectric.buildActivity(VideoPlayAct.class, intent).setup();
        // Autoplay (start) first, so the later pause stands
        waitFor(() -> controller.get().findViewById(R.id.iv_avp_pause).getVisibility() == View.VISIBLE);
        GlMergeVideoView view = controller.get().findViewById(R.id.vv_avp);
        // The surface has to be created before anything can be done with the player.
        view.renderer.onSurfaceCreated(null, null);
        waitFor(() -> view.player != null);
        // start then pause leaves the view paused while a player exists, the state that the
        // first-frame callback below reacts to.
        view.start();
        view.pause();
        // The first frame while paused schedules a pause one frame (33 ms) later; the player is
        // released before it runs
        view.renderer.onRenderedFirstFrame(null, null, 0);
        // A 30 fps format sets the one-frame delay of the scheduled pause to 33 ms; 50 ms of
        // shadow time is enough for it to run if the player were still alive.
        view.renderer.onVideoFrameAboutToBeRendered(0, 0, new Format.Builder().setFrameRate(30).build(), null);
        controller.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));

        // Resuming needs a new surface and a new player, since pausing the activity released the
        // old one.
        controller.resume();
        view.renderer.onSurfaceCreated(null, null);
        waitFor(() -> view.player != null);
        view.start();
        // Full volume shows that the earlier pause did not leave the player muted.
        assertEquals(1f, view.player.getVolume(), 0f);

        // closed while playing: the progress loop stops with the screen
        controller.pause().stop().destroy();
        // The handler and the progress runnable are private fields, read here by reflection to
        // check that no progress update is still queued after destroy.
        Handler handler = ReflectionHelpers.getField(controller.get(), "mHandler");
        assertFalse(handler.hasCallbacks(ReflectionHelpers.getField(controller.get(), "mProgressRunnable")));
    }

    @Test
    public void compressShowsSizesHandsMediaKitTheChosenConfigAndReportsResults() throws Exception {
        MediaFormat avc = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080);
        // Registers an AVC encoder that accepts surface input at 1920x1080 in the shadow codec
        // list, so the compress screen finds an encoder for its output.
        MediaCodecInfo encoder = MediaCodecInfoBuilder.newBuilder().setName("test.avc.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(avc).setIsEncoder(true)
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface}).build())
                .build();
        ShadowMediaCodecList.addCodec(encoder);
        // 3 × 1024 × 1024 bytes shows as 3.00MB before compression; the duration of 10 s feeds the
        // estimate below.
        File file = video("source.mp4", 10_000, 3 * 1024 * 1024);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoCompressAct.class)
                .putExtra("key_video_path", file.getPath());
        FragmentActivity activity = Robolectric.buildActivity(VideoCompressAct.class, intent).setup().get();
        assertEquals("压缩前: 3.00MB", text(activity, R.id.tv_avc_origin_size));
        // 2 Mbit/s for 10 s = 2,500,000 bytes
        assertEquals("压缩后: 2.38MB", text(activity, R.id.tv_avc_compress_size));
        // The bitrate label is bits divided by 2^20: 2,000,000 / 1,048,576 ≈ 1.91.
        assertEquals("1.91MB", text(activity, R.id.tv_avc_bitrate));

        SeekBar bitrate = activity.findViewById(R.id.sb_avc_bit);
        // With progress 2,000,000 the chosen bitrate becomes 4,000,000: 4,000,000 × 10 s / 8 =
        // 5,000,000 bytes ≈ 4.77MB, and 4,000,000 / 2^20 ≈ 3.81.
        shadowOf(bitrate).getOnSeekBarChangeListener().onProgressChanged(bitrate, 2_000_000, true);
        assertEquals("压缩后: 4.77MB", text(activity, R.id.tv_avc_compress_size));
        assertEquals("3.81MB", text(activity, R.id.tv_avc_bitrate));
        SeekBar resolution = activity.findViewById(R.id.sb_avc_resolution);
        shadowOf(resolution).getOnSeekBarChangeListener().onProgressChanged(resolution, 1, true);

        // Saving shows the progress dialog and hands the job to MediaKit, which is read back from
        // the static field below.
        activity.findViewById(R.id.tv_avc_save).performClick();
        // Only the dialog's transaction: MediaKit's result may already be queued behind it
        activity.getSupportFragmentManager().executePendingTransactions();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("progressdialog");
        assertNotNull(dialog);
        MediaKit kit = MediaKit.mediaKit;
        assertEquals(1, kit.items.size());
        GlMediaItem item = kit.items.get(0);
        assertEquals(file.getPath(), item.getMediaUri().getPath());
        // Resolution index 1 is type 2 (540 standard): 540 x 1920 / 1080 -> 304 high, 540 wide
        FilterConfig.CompressParam compress =
                (FilterConfig.CompressParam) item.getConfig().getConfigs().get(GlFilterType.EDITOR_COMPRESS);
        assertEquals(540, compress.width);
        assertEquals(304, compress.height);
        // The bitrate chosen with the seek bar reaches the compress config unchanged.
        assertEquals(4_000_000, compress.bitrate);
        String output = kit.outputPath;
        // Output goes under the app's screen-record directory.
        assertTrue(output.startsWith(AVFileUtil.INSTANCE.getSCREEN_RECORD_PATH()));

        // The file has no video track to read: the failure reaches the screen, nothing is left
        waitFor(() -> toast().startsWith("视频压缩失败: "));
        assertTrue(toast().contains("No video track"));
        // On failure the dialog is dismissed, the partial output is removed and the screen stays
        // open so the user can retry.
        assertFalse(dialog.isAdded());
        assertFalse(new File(output).exists());
        assertFalse(activity.isFinishing());

        // The success path is reached by calling the render listener directly; idling the main
        // looper then runs the work it posts.
        kit.renderListener.onCompleted();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("视频压缩完成: " + output, toast());
        // The finished file is handed to the media scanner, and the screen closes about 1.1 s
        // after the completion toast.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(output));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1_100));
        assertTrue(activity.isFinishing());
    }
}
