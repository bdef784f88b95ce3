/*
 * Previews one recorded file, either a video or a screenshot, whose path and type arrive as intent
 * extras. actionStart puts the extras, starts the activity and records a page-entry analytics
 * event through UMUtils. initData finishes at once when the path is missing or empty; otherwise it
 * stores the path, shows the duration and a thumbnail, and shows the play button only for videos.
 * From here the user can play the file, delete it after confirming, or delete it or save it
 * through the two buttons that also open MainAct.
 */
package com.pd.ScreenRecording.biz.preview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.blankj.utilcode.util.ObjectUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.pd.ScreenRecording.R;
import com.pd.ScreenRecording.base.BaseActivity;
import com.pd.ScreenRecording.biz.main.MainAct;
import com.pd.ScreenRecording.biz.video_play.VideoPlayAct;
import com.pd.ScreenRecording.constants.UMConstants;
import com.pd.ScreenRecording.util.date_time.TimeUtil;
import com.pd.ScreenRecording.util.file.AVFileUtil;
import com.pd.ScreenRecording.util.file.AudioVideoUtils;
import com.pd.ScreenRecording.util.glide.GlideHelper;
import com.pd.ScreenRecording.util.youmeng.UMUtils;
import com.pd.ScreenRecording.widgets.dialog.DoubleChoiceDialog;

import java.util.HashMap;
import java.util.Map;

/**
 * <pre>
 *     desc   : 预览界面
 * </pre>
 */
public class PreviewAct extends BaseActivity {

  /**
   * The analytics event keyed "YuLanYe" is sent on every call, after startActivity has been
   * requested.
   */
  public static void actionStart(Context context, boolean isScreenshot, String filePath) {
    Intent intent = new Intent(context, PreviewAct.class);
    if(!(context instanceof Activity)){
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }
    intent.putExtra(KEY_PREVIEW_PATH, filePath);
    intent.putExtra(KEY_IS_SCREENSHOT, isScreenshot);
    context.startActivity(intent);
    Map<String,String> map = new HashMap<>();
    map.put("YuLanYe",UMConstants.ENTER);
    UMUtils.getInstance(context).pagesNum(map);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    initViews();
    initData();
  }

  @Override
  protected int getLayoutId() {
    return R.layout.act_preview;
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
  }

  @Override
  protected void initViews() {
    mTvTitle = findViewById(R.id.tv_ap_title);
    mIvPlay = findViewById(R.id.iv_ap_play);

    mTvTime = findViewById(R.id.tv_ap_time);
    mIvScreenshot = findViewById(R.id.iv_ap_screenshot);

    mBtnCut = findViewById(R.id.btn_ap_cut);
    mBtnDelete = findViewById(R.id.btn_ap_delete);
    mBtnSave = findViewById(R.id.btn_ap_save);

    mIvDelete = findViewById(R.id.iv_ap_delete);

    initClicks();
  }

  @Override
  protected void initData() {
    String path = getIntent().getStringExtra(KEY_PREVIEW_PATH);
    boolean isScreenshot = getIntent().getBooleanExtra(KEY_IS_SCREENSHOT, false);
    Log.d(TAG, "initData: path: " + path + " isScreenshot: " + isScreenshot);
    // ObjectUtils.isNotEmpty rejects both null and "", so the screen closes without binding any
    // content when the path is missing.
    if (ObjectUtils.isNotEmpty(path)) {
      mFilePath = path;
      mIsScreenshot = isScreenshot;
      // The duration is computed and shown for screenshots as well as videos.
      long videoDuration = AudioVideoUtils.getVideoDuration(path);
      mTvTime.setText(TimeUtil.INSTANCE.getStringForTime(videoDuration));
      if(isScreenshot){
        //对于截图,则不显示播放按钮
        GlideHelper.loadVideoThumb(mIvScreenshot,path,1);
        mIvPlay.setVisibility(View.GONE);
      }else{
        GlideHelper.loadVideoThumb(mIvScreenshot,path,1);
        mIvPlay.setVisibility(View.VISIBLE);
      }
    } else {
      finish();
    }
  }

  private void initClicks() {
    mIvPlay.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Finishing after the launch means Back from the player does not return to this preview.
        VideoPlayAct.actionStart(PreviewAct.this, mFilePath);
        finish();
      }
    });
    mBtnCut.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        ToastUtils.showShort("clicked cut");
      }
    });
    mBtnDelete.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        showDeleteConfirm();

      }
    });
    mBtnSave.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Save writes nothing, since the file already exists at mFilePath. It only opens MainAct
        // with 1 and closes the preview.
        MainAct.actionStart(PreviewAct.this, 1);
        finish();
      }
    });
    mIvDelete.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The toast is shown before deleteFile runs and whatever its result. Unlike the delete
        // button, this path asks for no confirmation and then opens MainAct.
        ToastUtils.showLong("已删除");
        AVFileUtil.INSTANCE.deleteFile(PreviewAct.this, mFilePath, mIsScreenshot);
        MainAct.actionStart(PreviewAct.this, 1);
        finish();
      }
    });
  }

  private void showDeleteConfirm() {
    DoubleChoiceDialog dialog = new DoubleChoiceDialog.Builder()
        .setTitle("删除提示")
        .setContent("是否确定删除?")
        .setPositiveEm(true)
        .setPositiveText("确定")
        .setNegativeText("取消")
        .setListener(new DoubleChoiceDialog.ButtonClickListener() {
          @Override
          public void onClickPositive(DoubleChoiceDialog dialog) {
            // The delete result is only logged. The activity finishes whether or not the file was
            // removed, and unlike the icon path it does not open MainAct.
            boolean result = AVFileUtil.INSTANCE.deleteFile(PreviewAct.this, mFilePath, mIsScreenshot);
            Log.d(TAG, "showDeleteConfirm: " + result);
            dialog.dismiss();
            PreviewAct.this.finish();
          }

          @Override
          public void onClickNegative(DoubleChoiceDialog dialog) {
            dialog.dismiss();
          }
        }).build();
    dialog.show(getSupportFragmentManager(), DoubleChoiceDialog.class.getSimpleName());
  }

  private TextView mTvTitle;
  private ImageView mIvPlay;
  private TextView mTvTime;
  private ImageView mIvScreenshot;

  private Button mBtnCut;
  private Button mBtnDelete;
  private Button mBtnSave;

  /**
   * Set together with mIsScreenshot in initData, only when the path is non-empty. The play and
   * delete handlers all read these two fields.
   */
  private String mFilePath;
  private boolean mIsScreenshot;

  private static final String TAG = "PreviewAct";
  // 是否为截图
  private static final String KEY_IS_SCREENSHOT = "key_is_screen_shot";
  private static final String KEY_PREVIEW_PATH = "key_preview_path";
  private ImageView mIvDelete;
}
