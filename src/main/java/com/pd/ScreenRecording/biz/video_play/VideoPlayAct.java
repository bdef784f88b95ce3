/*
 * Plays one local video whose path arrives as an intent extra, with a seek bar, an elapsed/total
 * time label and play/pause buttons. actionStart launches the screen and logs a page visit.
 * onCreate finds the views and wires the listeners, then loads the media, reads its duration and
 * schedules an autoplay 500 ms later by clicking the play button. Playing posts ProgressRunnable
 * on a main-thread Handler, which refreshes the bar and label every 100 ms until pausing or
 * completion sets mIsComplete. Lifecycle pause and resume are passed on to the GL view.
 */
package com.pd.ScreenRecording.biz.video_play;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dalnolin.mediakit.render.gl.GlMediaItem;
import com.dalnolin.mediakit.render.gl.GlMergeVideoView;
import com.blankj.utilcode.util.BarUtils;
import com.blankj.utilcode.util.ObjectUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.pd.ScreenRecording.R;
import com.pd.ScreenRecording.base.BaseActivity;
import com.pd.ScreenRecording.constants.UMConstants;
import com.pd.ScreenRecording.util.date_time.TimeUtil;
import com.pd.ScreenRecording.util.youmeng.UMUtils;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * 视频播放
 */
public class VideoPlayAct extends BaseActivity {
    private static final String TAG = "VideoPlayAct";
    /**
     * Extra carrying the video path; initVideo takes the text after the last "/" as the media
     * name, so the path should use "/" separators.
     */
    private static final String KEY_VIDEO_PATH = "key_video_path";
    private static final String INIT_VIDEO_TIME = "00:00";
    /**
     * header
     */
    private ImageView mIvBack;
    private LinearLayout mLlSeekBar;
    private SeekBar mSeekBar;
    private TextView mTvTime;
    private ImageView mIvPlay;
    private ImageView mIvPause;
    /**
     * view
     */
    private GlMergeVideoView mVideoView;
    /**
     * runnable
     */
    private ProgressRunnable mProgressRunnable;
    private Handler mHandler;
    /**
     * data
     */
    private String mVideoPath;
    private String mVideoName;
    private long mVideoDuration;
    /*是否播放完成*/
    private boolean mIsComplete;
    /**
     * Kept so onDestroy can cancel the 500 ms autoplay timer if the screen closes before it fires.
     */
    private Disposable mAutoPlayDisposable;

    public static void actionStart(Context context, String videoPath) {
        Intent intent = new Intent(context, VideoPlayAct.class);
        intent.putExtra(KEY_VIDEO_PATH, videoPath);
        context.startActivity(intent);
        // 处理友盟统计
        Map<String, String> map = new HashMap<>();
        map.put("ShiPinBoFangYe", UMConstants.ENTER);
        UMUtils.getInstance(context).pagesNum(map);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The status bar is hidden while this screen is shown.
        BarUtils.setStatusBarVisibility(this, false);
        // initViews must run first, because initVideo, reached through initData, writes to the
        // seek bar, time label and video view found there.
        initViews();
        initData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Neither the progress loop nor a pending autoplay outlives the screen.
        mHandler.removeCallbacks(mProgressRunnable);
        mAutoPlayDisposable.dispose();
    }

    @Override
    protected void onPause() {
        super.onPause();
        pauseVideo();
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumeVideo();
    }

    @Override
    protected void initViews() {
        mVideoView = findViewById(R.id.vv_avp);
        mIvBack = findViewById(R.id.iv_avp_back);
        mIvPlay = findViewById(R.id.iv_avp_play);
        mIvPause = findViewById(R.id.iv_avp_pause);
        mTvTime = findViewById(R.id.tv_avp_time);
        mSeekBar = findViewById(R.id.sb_avp);
        initClicks();
    }

    @Override
    protected void initData() {
        // Bound to the main looper so ProgressRunnable and the delayed finish touch views on the
        // UI thread.
        mHandler = new Handler(getMainLooper());
        mProgressRunnable = new ProgressRunnable();
        mVideoPath = getIntent().getStringExtra(KEY_VIDEO_PATH);
        initVideo();
    }

    private void initClicks() {
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek; the setProgress calls from ProgressRunnable also fire this
                // callback with fromUser false, and those must not seek back to where playback
                // already is.
                if (fromUser) {
                    mVideoView.seekTo(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // On a load error, a toast is shown and the screen closes one second later.
        mVideoView.setOnErrorListener((mp, what) -> {
            ToastUtils.showShort("加载失败");
            mHandler.postDelayed(() -> finish(), 1000);
        });
        mVideoView.setOnCompletionListener(mp -> {
            Log.d(TAG, "video complete: ");
            // Completion only counts when the view no longer reports playing; the flag then stops
            // the progress loop and the play button returns.
            if (!mVideoView.isPlaying()) {
                mIsComplete = true;
                mIvPlay.setVisibility(View.VISIBLE);
                mIvPause.setVisibility(View.GONE);
            }
        });
        mIvBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mIvPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag must be cleared before the post, because the runnable reschedules
                // itself only while it is false.
                mIsComplete = false;
                mVideoView.start();
                mHandler.post(mProgressRunnable);
                mIvPause.setVisibility(View.VISIBLE);
                mIvPlay.setVisibility(View.GONE);
            }
        });
        mIvPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping pause when nothing is playing leaves the state unchanged.
                if (mVideoView.isPlaying()) {
                    mVideoView.pause();
                    // Set although the video has not ended, only to stop the progress loop.
                    mIsComplete = true;
                    mIvPlay.setVisibility(View.VISIBLE);
                    mIvPause.setVisibility(View.GONE);
                }
            }
        });
    }

    private void initVideo() {
        // 设置视频不静音
        mVideoView.setVolume(1);
        // For example, "/storage/emulated/0/Movies/rec.mp4" gives the name "rec.mp4". A path with
        // no "/" keeps the whole string.
        String[] arrays = mVideoPath.split("/");
        mVideoName = arrays[arrays.length - 1];
        GlMediaItem newItem = new GlMediaItem(mVideoName, Uri.parse(mVideoPath), null, null, null);
        mVideoView.setMediaSource(newItem);
        // The duration is looked up by the same name the item was registered under, so this must
        // follow setMediaSource.
        mVideoDuration = mVideoView.getDuration(mVideoName);
        String time = TimeUtil.INSTANCE.getStringForTime(mVideoDuration);
        mTvTime.setText(INIT_VIDEO_TIME + "/" + time);
        // The seek bar's range is the duration cast to int, so progress, seekTo and
        // getCurrentPosition all share the view's position units.
        mSeekBar.setMax((int) mVideoDuration);
        mIsComplete = false;
        // 延迟500毫秒后自动开始播放
        mAutoPlayDisposable = Observable.timer(500, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        aLong -> mIvPlay.performClick(),
                        throwable -> {
                            ToastUtils.showShort("加载视频失败!");
                        }
                );
    }

    private void resumeVideo() {
        // ObjectUtils.isNotEmpty is false for null, so lifecycle calls are skipped if the view was
        // never found.
        if (ObjectUtils.isNotEmpty(mVideoView)) {
            mVideoView.onResume();
        }
    }

    private void pauseVideo() {
        if (ObjectUtils.isNotEmpty(mVideoView)) {
            mVideoView.onPause();
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.act_video_play;
    }

    /**
     * Each run copies the current position into the seek bar and the label as "elapsed/total",
     * then re-posts itself after 100 ms unless mIsComplete is set.
     */
    private class ProgressRunnable implements Runnable {

        @Override
        public void run() {
            long currentPosition = mVideoView.getCurrentPosition();
            mSeekBar.setProgress((int) currentPosition);
            String time = TimeUtil.INSTANCE.getStringForTime(mVideoDuration);
            String showTime = TimeUtil.INSTANCE.getStringForTime(currentPosition) + "/" + time;
            mTvTime.setText(showTime);
            if (!mIsComplete) {
                mHandler.postDelayed(this, 100);
            }
        }
    }
}
