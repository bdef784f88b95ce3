/*
 * Previews one video file and transcodes it into a new file, using a resolution step and a bitrate
 * chosen on two seek bars. initVideo loads the file named by the intent extra into the preview
 * view and reads its duration and size. These feed the seek bar range, the time label, the size
 * estimates and later the encoder configuration. Seek bar listeners only update
 * mSelectedResolution and mSelectedBitrate; Save hands them to executeCompress, which submits a
 * single-item transcode job and shows a progress dialog until MediaKit reports completion,
 * cancellation or failure. mHandler, bound to the main looper, drives the playback-position ticker
 * and the delayed finish after compression.
 */
package com.pd.ScreenRecording.biz.video_compress;

import android.content.Context;
import android.content.Intent;
import android.media.MediaCodecInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dalnolin.mediakit.MediaKit;
import com.dalnolin.mediakit.render.filter.GlFilterConfig;
import com.dalnolin.mediakit.render.filter.GlFilterListener;
import com.dalnolin.mediakit.render.gl.GlMediaItem;
import com.dalnolin.mediakit.render.gl.GlMergeVideoView;
import com.blankj.utilcode.util.ToastUtils;
import com.pd.ScreenRecording.R;
import com.pd.ScreenRecording.base.BaseActivity;
import com.pd.ScreenRecording.base.BaseApp;
import com.pd.ScreenRecording.constants.UMConstants;
import com.pd.ScreenRecording.util.date_time.TimeUtil;
import com.pd.ScreenRecording.util.file.AVFileUtil;
import com.pd.ScreenRecording.util.file.FileSizeUtil;
import com.pd.ScreenRecording.util.youmeng.UMUtils;
import com.pd.ScreenRecording.widgets.dialog.ProgressDialog;
import com.bratalia.screenrecord.library.RecordUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VideoCompressAct extends BaseActivity {
    private static final String TAG = "VideoCompressAct";

    /**
     * Intent extra holding the source video path string; initVideo requires it to be non-null
     * because it splits it immediately.
     */
    private static final String KEY_VIDEO_PATH = "key_video_path";

    /**
     * Shown as the elapsed part of the time label before playback has updated it.
     */
    private static final String INIT_VIDEO_TIME = "00:00";

    /* 编辑中的视频控件 */
    private GlMergeVideoView mVideoView;
    private TextView mTvTime;

    /* 视频播放的控件 */
    private ImageView mIvPlay;
    private boolean mIsPlaying;

    /* 时长seekbar */
    private SeekBar mSeekBarDuration;
    /**
     * Duration reported by the preview view; used as the duration seek bar maximum (cast to int),
     * in the time label and in the compressed-size estimate.
     */
    private long mDuration;
    private Handler mHandler;
    /**
     * One instance is reused for every play start, so no new Runnable is created per start.
     */
    private ProgressRunnable mProgressRunnable = new ProgressRunnable();

    /* 分辨率的seekbar */
    private SeekBar mSeekBarResolution;
    /**
     * Raw resolution seek bar position, mapped to a RecordUtils resolution type in getVideoConfig;
     * it stays 0 until the user drags that bar.
     */
    private int mSelectedResolution;

    /* 码率的SeekBar */
    private SeekBar mSeekBarBitRate;
    /**
     * Starts at 2,000,000, the same value the bitrate bar yields at progress 0, so the first
     * estimate and label match an untouched bar.
     */
    private long mSelectedBitrate = 2000000L;

    /* 视频宽度和高度 */
    private int mVideoWidth;
    private int mVideoHeight;

    // region 控件
    private ImageView mIvBack;
    private TextView mTvSave;
    private TextView mTvOriginSize;
    private TextView mTvCompressSize;
    private TextView mTvBitrate;
    // endregion

    // region Intent携带而来的数据
    private String mVideoPath;
    private String mVideoName;
    // endregion

    public static void actionStart(Context context, String videoPath) {
        // Starts the compressor for videoPath, then records a page-entry event.
        Intent intent = new Intent(context, VideoCompressAct.class);
        intent.putExtra(KEY_VIDEO_PATH, videoPath);
        context.startActivity(intent);

        Map<String,String> map = new HashMap<>();
        map.put("ShiPinYaSuoYe",UMConstants.ENTER);
        UMUtils.getInstance(context).pagesNum(map);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.act_video_compress;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initViews must run first, because initData and initVideo use every view it looks up.
        initViews();
        initData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels any transcode still running when the screen is destroyed, so encoding does not
        // continue after it closes.
        if (MediaKit.mediaKit != null) {
            MediaKit.mediaKit.cancel();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mVideoView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pausing through the play button's own click handler also resets the icon, so the screen
        // comes back in a paused state; the view's onPause follows.
        if(mVideoView.isPlaying()) {
            mIvPlay.performClick();
        }
        mVideoView.onPause();
    }

    @Override
    protected void initViews() {
        mIvBack = findViewById(R.id.iv_avc_back);
        mTvSave = findViewById(R.id.tv_avc_save);
        mVideoView = findViewById(R.id.vv_avc);
        mIvPlay = findViewById(R.id.iv_avc_play);
        mTvTime = findViewById(R.id.tv_avc_time);
        mSeekBarDuration = findViewById(R.id.sb_avc_duration);
        mSeekBarResolution = findViewById(R.id.sb_avc_resolution);
        mSeekBarBitRate = findViewById(R.id.sb_avc_bit);
        mTvOriginSize = findViewById(R.id.tv_avc_origin_size);
        mTvCompressSize = findViewById(R.id.tv_avc_compress_size);
        mTvBitrate = findViewById(R.id.tv_avc_bitrate);
    }

    @Override
    protected void initData() {
        initVideo();

        /* 返回 */
        mIvBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        /* 保存 */
        mTvSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabling the button for 1000 ms stops a quick double tap from starting a second
                // compression.
                mTvSave.setClickable(false);
                executeCompress();
                mHandler.postDelayed(() -> mTvSave.setClickable(true), 1000);
            }
        });

        // Created after the listeners are attached but before any of them can run, since clicks
        // and seek events only arrive after onCreate returns.
        mHandler = new Handler(getMainLooper());

        /* 播放视频 */
        mIvPlay.setImageResource(R.drawable.ic_edit_play_24dp);
        mIvPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pausing needs no ticker call: ProgressRunnable stops rescheduling itself on its
                // next run once the view is no longer playing.
                if(mVideoView.isPlaying()) {
                    /* 视频正在播放，那么暂停 */
                    mIsPlaying = true;
                    mVideoView.pause();
                    mIvPlay.setImageResource(R.drawable.ic_edit_play_24dp);
                } else {
                    /* 视频停止状态，那么继续播放 */
                    mIsPlaying = false;
                    // Starting playback also posts the ticker, which refreshes the seek bar and
                    // the time label every 100 ms while playing.
                    mVideoView.start();
                    mIvPlay.setImageResource(R.drawable.ic_edit_pause_24dp);
                    /* 同时更新滚动条 */
                    mHandler.post(mProgressRunnable);
                }

            }
        });

        /* 时长seekbar */
        mSeekBarDuration.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            /**
             * 手指拖动过程中，视频跳转到对应位置
             * */
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                Log.d(TAG, "onProgressChanged: " + progress);
                // Only user drags seek; the setProgress calls from ProgressRunnable also land here
                // with fromUser false and must not seek the video to its own position.
                if(fromUser) {
                    mVideoView.seekTo(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Seeks again on release so the final thumb position is applied.
                mVideoView.seekTo(seekBar.getProgress());
            }
        });

        /* 视频的分辨率 seekBar拖动监听 */
        mSeekBarResolution.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if(fromUser) {
                    // Programmatic changes are ignored; the value is only read when Save is
                    // pressed.
                    mSelectedResolution = progress;
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        mSeekBarBitRate.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // Example: progress 0 gives 2,000,000 and progress 500,000 gives 2,500,000, so
                    // the bar adds to a 2,000,000 floor.
                    if (progress == 0) {
                        mSelectedBitrate = 2000000L;
                    } else {
                        mSelectedBitrate = progress + 2000000;
                    }

                    //压缩后大小计算
                    mTvCompressSize.setText("压缩后: "+FileSizeUtil.INSTANCE.calcVideoSize(mDuration,mVideoPath,mSelectedBitrate)+"MB");
                    // The size estimate and the bitrate label are refreshed on every user change,
                    // so both follow mSelectedBitrate.
                    String formattedFileBitrateSize = FileSizeUtil.INSTANCE.formatFileSize(mSelectedBitrate);
                    mTvBitrate.setText(formattedFileBitrateSize);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    private void initVideo() {
        /* 方法监听 */
        mVideoView.setOnCompletionListener(new GlMergeVideoView.CompletionListener() {
            @Override
            public void onCompletion(GlMergeVideoView mp) {
                mIvPlay.setImageResource(R.drawable.ic_edit_play_24dp);
                mIsPlaying = false;
            }
        });

        mVideoView.setOnErrorListener(new GlMergeVideoView.ErrorListener() {
            @Override
            public void onError(GlMergeVideoView mp, int what) {
                ToastUtils.showShort("加载失败!");
                mVideoView.postDelayed(() -> finish(),1000);

            }
        });

        /* 视频地址 */
        mVideoPath = getIntent().getStringExtra(KEY_VIDEO_PATH);
        // The last path segment serves as the media id the preview view is queried with; e.g.
        // a/b/clip.mp4 gives clip.mp4, and a path with no '/' is used whole.
        String[] split = mVideoPath.split("/");
        mVideoName = split[split.length - 1];
        GlMediaItem mediaItem = new GlMediaItem(mVideoName, Uri.parse(mVideoPath), null, null, null);

        /* 加载数据 */
        mVideoView.setMediaSource(mediaItem);
        // Duration and dimensions are looked up by the id just registered through setMediaSource;
        // width and height are kept for getVideoConfig.
        mDuration = mVideoView.getDuration(mVideoName);
        mVideoWidth = mVideoView.getWidth(mVideoName);
        mVideoHeight = mVideoView.getHeight(mVideoName);

        // The seek bar uses the same units as getDuration, so seekTo can take its progress
        // directly; the cast truncates a duration beyond int range.
        mSeekBarDuration.setMax((int) mDuration);
        String duration = TimeUtil.INSTANCE.getStringForTime(mDuration);
        mTvTime.setText(INIT_VIDEO_TIME + "/" + duration);

        //压缩前大小
        String formattedFileSize = FileSizeUtil.INSTANCE.getAutoFileOrFilesSize(mVideoPath);
        mTvOriginSize.setText("压缩前: "+formattedFileSize);
        //压缩后大小
        mTvCompressSize.setText("压缩后: "+FileSizeUtil.INSTANCE.calcVideoSize(mDuration,mVideoPath,mSelectedBitrate)+"MB");
        //码率
        String formattedFileBitrateSize = FileSizeUtil.INSTANCE.formatFileSize(mSelectedBitrate);
        mTvBitrate.setText(formattedFileBitrateSize);
    }

    /**
     * 点击返回键按钮触发
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is routed through the back icon so both paths share its finish().
        if(keyCode == KeyEvent.KEYCODE_BACK){
            mIvBack.performClick();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    private class ProgressRunnable implements Runnable {

        @Override
        public void run() {
            // Each tick writes the current position to the seek bar; since fromUser is false
            // there, the seek listener does not seek.
            long curPosition = mVideoView.getCurrentPosition();
            mSeekBarDuration.setProgress((int) curPosition);

            String totalTime = TimeUtil.INSTANCE.getStringForTime(mDuration);

            String curTime = TimeUtil.INSTANCE.getStringForTime(curPosition) + "/" + totalTime;
            mTvTime.setText(curTime);

            // Rescheduling only while playing ends the chain after pause or completion; the next
            // play click posts it again.
            if (mVideoView.isPlaying()) {
                mHandler.postDelayed(this, 100);
            }

        }
    }

    private void executeCompress() {
        //时间戳
        DateFormat mDateFormat = new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss");
        Calendar mCalendar = Calendar.getInstance();
        Date mCurrentTime = mCalendar.getTime();
        // The output goes into the screen-record folder and is named after the current time to the
        // second, in the pattern yyyy.MM.dd.HH.mm.ss.mp4.
        String fileName = AVFileUtil.INSTANCE.getSCREEN_RECORD_PATH()+ mDateFormat.format(mCurrentTime) + ".mp4";

        // The dialog is shown before the job is submitted, and each listener outcome except
        // onProgress dismisses it.
        ProgressDialog progressDialog = ProgressDialog.newInstance("视频压缩中",null);
        progressDialog.show(getSupportFragmentManager(), "progressdialog");
        /* 开始提交数据 */
        MediaKit.instance(BaseApp.getContext()).setRenderListener(new GlFilterListener() {
            @Override
            public void onProgress(double progress) {
            }

            @Override
            public void onCompleted() {
                // The dismiss, toast and indexing are posted to mHandler, which runs on the main
                // looper, so they run on the main thread whichever thread reports completion;
                // finish follows 1000 ms later.
                mHandler.post(()->{
                    progressDialog.dismiss();
                    ToastUtils.showShort("视频压缩完成: "+fileName);
                    AVFileUtil.INSTANCE.indexFile(VideoCompressAct.this,fileName);
                });
                mHandler.postDelayed(() -> finish(),1000);
            }

            @Override
            public void onCanceled() {
                progressDialog.dismiss();
            }

            @Override
            public void onFailed(Exception e) {
                progressDialog.dismiss();
                // The toast is posted to the main thread, while the dialog is dismissed directly
                // in this callback.
                mHandler.post(()-> ToastUtils.showShort("视频压缩失败: "+e.getLocalizedMessage()));
            }
        });

        /* 构建item */
        GlMediaItem item = new GlMediaItem.Builder()
                .setMediaId(mVideoName) // id
                .setMediaUri(Uri.parse(mVideoPath)) // 源文件
                .setConfig(getVideoConfig(mVideoWidth,mVideoHeight,mSelectedResolution,(int)mSelectedBitrate)) // 压缩配置
                .build();

        // transcode takes a list; here it holds only the one configured item, written to fileName.
        List<GlMediaItem> list = new ArrayList<>();
        list.add(item);
        MediaKit.instance(BaseApp.getContext()).transcode(list,fileName);
    }

    /**
     * Reads the device's AVC encoder capabilities and lets RecordUtils.getWidthAndHeight pick the
     * output size for the chosen type within them; the bitrate is passed through unchanged.
     * Example: seek bar position 0 maps to type 3, 1 to 2, 2 to 1, and any other value leaves type
     * 0.
     */
    private GlFilterConfig getVideoConfig(int w, int h,int type,int bitRate) {

        /* 获取手机的最大分辨率和最大码率 */
        final MediaCodecInfo codecInfo = RecordUtils.INSTANCE.getCodecInfo(RecordUtils.INSTANCE.getVIDEO_AVC());
        final MediaCodecInfo.VideoCapabilities videoCapabilities = RecordUtils.INSTANCE.getVideoCapabilities(codecInfo);

        int resolutionType = 0;

        switch (type){
            case 0:
                resolutionType = 3;
                break;
            case 1:
                resolutionType = 2;
                break;
            case 2:
                resolutionType = 1;
                break;
        }

        // The first two entries of the result are used as the output width and height.
        Integer[] wAndH = RecordUtils.INSTANCE.getWidthAndHeight(resolutionType, w, h, videoCapabilities);

		/* 根据选择的宽高和码率进行压缩 */
        return new GlFilterConfig.Builder()
                .setCompress(wAndH[0],wAndH[1],bitRate)
                .build();
    }
}
