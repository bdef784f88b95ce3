/*
 * Checks the rules under the list and preview screens: how TimeUtil formats a duration, which
 * files AVFileUtil.getVideos keeps and how a kept VideoInfo maps to a VideoInfoVO, and how
 * GifExtractor reports progress, end and cancel. Test files come from VideoListJobTest.video,
 * which fakes video metadata through Robolectric's ShadowMediaMetadataRetriever.
 */
package com.pd.ScreenRecording.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import com.pd.ScreenRecording.biz.main.list.model.VideoInfoVO;
import com.pd.ScreenRecording.biz.main.list.model.VideoListModel;
import com.pd.ScreenRecording.util.date_time.TimeUtil;
import com.pd.ScreenRecording.util.file.AVFileUtil;
import com.pd.ScreenRecording.util.file.BaseObservableBean;
import com.vallelia.screen.record.bean.VideoInfo;
import com.vallelia.screen.record.togif.GifExtractor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The rules jobs 9 and 10 rest on. */
@RunWith(RobolectricTestRunner.class)
public class ListRulesTest {

    @Test
    public void timeFormats() {
        // Minutes and seconds are padded to two digits; 59_999 ms gives 00:59, so a part second is
        // dropped, not rounded up.
        assertEquals("00:00", TimeUtil.INSTANCE.getStringForTime(0L));
        assertEquals("00:59", TimeUtil.INSTANCE.getStringForTime(59_999L));
        assertEquals("01:00", TimeUtil.INSTANCE.getStringForTime(60_000L));
        // From one hour on, an hours field is put in front and is not padded.
        assertEquals("1:00:00", TimeUtil.INSTANCE.getStringForTime(3_600_000L));
    }

    @Test
    public void getVideosKeepsOnlyVideosAndMapsThem() throws Exception {
        String dir = AVFileUtil.INSTANCE.getSCREEN_RECORD_PATH();
        // An empty folder gives an empty list, not an error.
        assertTrue(AVFileUtil.INSTANCE.getVideos(dir).isEmpty());
        // The helper writes 64 bytes, the size asserted below, and registers a duration of 1_500
        // ms.
        File clip = VideoListJobTest.video(dir + "clip.mp4", 1_500, 1_000L);
        DataSource source = DataSource.toDataSource(clip.getPath());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "me");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "rec");
        // A file with no metadata and a file whose mime type is image/png must both be left out of
        // the list.
        assertTrue(new File(dir, "notes.txt").createNewFile());
        File png = new File(dir, "shot.png");
        assertTrue(png.createNewFile());
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(png.getPath()),
                MediaMetadataRetriever.METADATA_KEY_MIMETYPE, "image/png");

        List<BaseObservableBean> videos = AVFileUtil.INSTANCE.getVideos(dir);
        assertEquals(1, videos.size());
        // getVideos returns the base bean type, so the element is cast back to VideoInfo before
        // conversion.
        VideoInfoVO vo = VideoListModel.convert((VideoInfo) videos.get(0));
        assertEquals("clip", vo.getName());
        assertEquals("clip.mp4", vo.getDisplayName());
        assertEquals(clip.getPath(), vo.getPath());
        assertEquals("video/mp4", vo.getMimeType());
        assertEquals(64, vo.getSize());
        assertEquals(1_500, vo.getDuration());
        assertEquals("me", vo.getArtist());
        assertEquals("rec", vo.getAlbum());
    }

    @Test
    public void gifReportsProgressToEndAndCancelLeavesNoFile() throws Exception {
        // A 400 ms duration at 10 fps gives a 100 ms step and four frames, at 0, 100, 200 and 300
        // ms; the shadow keys frames in microseconds, matching timeMs * 1000 in encoderVideo.
        File clip = VideoListJobTest.video(AVFileUtil.INSTANCE.getSCREEN_RECORD_PATH() + "clip.mp4", 400, 1_000L);
        for (int i = 0; i < 4; i++) {
            ShadowMediaMetadataRetriever.addFrame(DataSource.toDataSource(clip.getPath()), i * 100_000L,
                    Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888));
        }
        File gif = new File(RuntimeEnvironment.getApplication().getCacheDir(), "out.gif");
        List<String> events = new ArrayList<>();
        GifExtractor extractor = new GifExtractor();
        // endMs 0: the whole video, by its duration.
        extractor.encoderVideo(null, clip.getPath(), gif.getPath(), 0, 0, 10, 10, 600, 600, recorder(events, null));
        // After each of the four frames progress is (i + 1) * 100 / 4, so 25, 50, 75 and 100
        // follow the first 0, and then onEnd.
        assertEquals("[0, 25, 50, 75, 100, end]", events.toString());
        assertTrue(gif.length() > 0);

        gif.delete();
        events.clear();
        GifExtractor cancelled = new GifExtractor();
        // The recorder cancels at the 25 report after frame 0; the loop sees the flag before frame
        // 1, deletes the partial GIF and reports onCancel, so 50 never appears.
        cancelled.encoderVideo(null, clip.getPath(), gif.getPath(), 0, 400, 10, 10, 600, 600, recorder(events, cancelled));
        assertEquals("[0, 25, cancel]", events.toString());
        assertFalse(gif.exists());
    }

    /** Records the listener calls; cancels the extractor once a frame is written, if given one. */
    private static GifExtractor.OnProgressListener recorder(List<String> events, GifExtractor toCancel) {
        return new GifExtractor.OnProgressListener() {
            @Override
            public void onProgress(int percent) {
                events.add(String.valueOf(percent));
                // Cancelling only once percent is above 0 lets the first frame be written, so
                // there is a file that must then be removed.
                if (toCancel != null && percent > 0) {
                    toCancel.cancel();
                }
            }

            @Override
            public void onError() {
                events.add("error");
            }

            @Override
            public void onCancel() {
                events.add("cancel");
            }

            @Override
            public void onEnd() {
                events.add("end");
            }
        };
    }
}
