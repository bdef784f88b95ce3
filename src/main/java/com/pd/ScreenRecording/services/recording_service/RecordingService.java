/*
 * Runs screen recording and screenshots as a foreground service built on a MediaProjection.
 * Callers start it through actionStart with one of the action strings; handleIntent sends each
 * action to a handler. The permission result (intent and code) is kept in fields and reused by
 * later starts; without it the service opens the capture-permission screen instead. Recorder
 * status callbacks registered in init post EventBus status events and rewrite the notification's
 * RemoteViews. Notification buttons and shake gestures do not touch the recorder directly: they
 * post command events on EventBus.
 */
package com.pd.ScreenRecording.services.recording_service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.blankj.utilcode.util.ColorUtils;
import com.blankj.utilcode.util.ObjectUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.pd.ScreenRecording.R;
import com.pd.ScreenRecording.base.BaseApp;
import com.pd.ScreenRecording.biz.capture_permission.CapturePermissionAct;
import com.pd.ScreenRecording.biz.preview.PreviewAct;
import com.pd.ScreenRecording.constants.RecordConstants;
import com.pd.ScreenRecording.event.record.RecordErrorEvent;
import com.pd.ScreenRecording.event.record.RecordPauseEvent;
import com.pd.ScreenRecording.event.record.RecordReadyEvent;
import com.pd.ScreenRecording.event.record.RecordResumeEvent;
import com.pd.ScreenRecording.event.record.RecordStartEvent;
import com.pd.ScreenRecording.event.record.RecordStopEvent;
import com.pd.ScreenRecording.event.record.RecordTimeEvent;
import com.pd.ScreenRecording.event.record_cmd.RcmdPauseEvent;
import com.pd.ScreenRecording.event.record_cmd.RcmdResumeEvent;
import com.pd.ScreenRecording.event.record_cmd.RcmdScreenshotEvent;
import com.pd.ScreenRecording.event.record_cmd.RcmdStartEvent;
import com.pd.ScreenRecording.event.record_cmd.RcmdStopEvent;
import com.pd.ScreenRecording.event.video_list.GetImgListEvent;
import com.pd.ScreenRecording.event.video_list.GetVideoListEvent;
import com.pd.ScreenRecording.services.floating_service.FloatingService;
import com.pd.ScreenRecording.sp.SPManager;
import com.pd.ScreenRecording.util.file.AVFileUtil;
import com.pd.ScreenRecording.util.notification.NotificationUtil;
import com.pd.ScreenRecording.util.notification.StatusBarUtil;
import com.pd.ScreenRecording.widgets.float_camera.FloatCamera;
import com.squareup.seismic.ShakeDetector;
import com.bratalia.screenrecord.library.recorder.RecordBack;
import com.bratalia.screenrecord.library.recorder.ScreenRecorderManage;
import com.bratalia.screenrecord.library.screenshot.ScreenshotManage;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.greenrobot.eventbus.EventBus;

public class RecordingService extends Service {

  private static final String TAG = "RecordingService";

  // 截屏相关
  public static final String SCREENSHOT = "recorder.services.action.screenshot";

  // 录制相关
  public static final String SCREEN_RECORDING_READY = "recorder.services.action.ready";
  /**
   * Intent actions accepted by handleIntent; READY and TIME have no case there and fall through to
   * the default branch.
   */
  public static final String SCREEN_RECORDING_START = "recorder.services.action.start";
  public static final String SCREEN_RECORDING_PAUSE = "recorder.services.action.pause";
  public static final String SCREEN_RECORDING_RESUME = "recorder.services.action.resume";
  public static final String SCREEN_RECORDING_STOP = "recorder.services.action.stop";
  public static final String SCREEN_RECORDING_TIME = "recorder.services.action.time";

  /* 创建通知相关 */
  public static final String RECEIVER_ACTION = "receiver_action";
  /**
   * Extra key in the notification broadcasts; its value is one of the CMD_ strings below, which
   * the receiver maps to a command event.
   */
  public static final String KEY_EVENT = "key_event";

  /**
   * CMD_EMPTY has no request code in getPendingIntent, so it yields a null PendingIntent; it is
   * used for the stop button while nothing is recording.
   */
  public static final String CMD_EMPTY = "cmd_record_empty";
  public static final String CMD_RECORD_START = "cmd_record_start";
  public static final String CMD_RECORD_STOP = "cmd_record_stop";
  public static final String CMD_RECORD_PAUSE = "cmd_record_pause";
  public static final String CMD_RECORD_RESUME = "cmd_record_resume";
  public static final String CMD_SCREENSHOT = "cmd_record_screenshot";

  public static final String KEY_RECORD_TIME = "key_record_time";

  // 屏幕录制保存的文件。
  private String mScreenRecorderFilePath = "";

  /**
   * One ID for both startForeground and every later notify call, so each update replaces the same
   * notification.
   */
  private static final int NOTIFICATION_ID = 1214;

  /**
   * Created once from the stored permission result and then shared by recording and screenshots
   * until onDestroy stops it.
   */
  private MediaProjection mMediaProjection;

  /**
   * Second-resolution timestamp used as the base name of both video and screenshot files.
   */
  private DateFormat mFormat = new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss");

  private String mScreenshotFilePath;

  /**
   * Permission result cached on the first start or screenshot that carries it; while this stays
   * empty, every request is sent to the permission screen.
   */
  private Intent mResultIntent;
  private int mResultCode = 0;

  /**
   * The notification built once in init; each callback edits mRemoteViews and re-posts this same
   * object.
   */
  private Notification mNotification;

  /**
   * Content view of the notification, changed in place by the on*Callback methods to show the
   * idle, countdown, recording or paused state.
   */
  private RemoteViews mRemoteViews;

  private ScreenRecorderManage mScreenRecorderManage = ScreenRecorderManage.Companion.getInstance();

  // 摇晃时发送停止录制命令
  private ShakeDetector mShaker = new ShakeDetector(() -> {
    Log.d(TAG, "hearShake: ");
    // A shake uses the same stop command event as the notification's stop button, not
    // handleRecordStop.
    EventBus.getDefault().post(RcmdStopEvent.newInstance());
  });

  private RecordServiceBinder mBinder;

  public class RecordServiceBinder extends Binder {
    RecordingService getService() {
      return RecordingService.this;
    }
  }

  private boolean isBinderConnection = false;
  /** Set once bindService ran, so onDestroy unbinds only a registered connection. */
  private boolean isBinderRequested = false;

  /**
   * Only tracks whether the floating service is bound, so startRecording binds it just once.
   */
  private ServiceConnection mFloatServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      isBinderConnection = true;
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      isBinderConnection = false;
    }
  };

  /**
   * Both extras are attached only when the intent and the code are present; otherwise the service
   * falls back to its cached result or to the permission screen.
   */
  public static void actionStart(Context context, String action, Intent resultIntent,
      Integer resultCode) {
    Intent intent = new Intent(context, RecordingService.class);
    intent.setAction(action);

    if (ObjectUtils.isNotEmpty(resultIntent) && ObjectUtils.isNotEmpty(resultCode)) {
      intent.putExtra(RecordConstants.REQUEST_INTENT_DATA, resultIntent);
      intent.putExtra(RecordConstants.REQUEST_INTENT_CODE, resultCode);
    }

    // Uses startService; init calls startForeground right away, in onCreate.
    context.startService(intent);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    Log.d(TAG, "onCreate: ");
    // init must run before any command, because it registers the recorder callbacks and builds the
    // foreground notification.
    init();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    Log.d(TAG, "onStartCommand: ");
    // Every start command is dispatched by action; the return value comes from the base Service
    // implementation.
    handleIntent(intent);
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    Log.d(TAG, "onDestroy: ");

    // Removes the foreground notification before the recorder and projection are released.
    NotificationUtil.INSTANCE.deleteNotification();

    if (isBinderRequested) {
      unbindService(mFloatServiceConnection);
    }

    // 录制相关
    mScreenRecorderManage.removeRecordStatusCallBack(TAG);
    // Stops only a live session (recording or paused), so a READY or STOPPED recorder is not
    // stopped a second time.
    if (mScreenRecorderManage.recordStatus() == ScreenRecorderManage.RecordingState.PAUSED ||
            mScreenRecorderManage.recordStatus() == ScreenRecorderManage.RecordingState.RECORDING) {
      mScreenRecorderManage.stopRecording();
    }

    // Ends the projection so the capture session does not outlive the service.
    if (ObjectUtils.isNotEmpty(mMediaProjection)) {
      mMediaProjection.stop();
    }
  }

  /**
   * Wires the recorder and screenshot singletons to this service, registers the
   * notification-button receiver, and enters the foreground. The callbacks use TAG as their key,
   * so onDestroy can remove them by the same key.
   */
  private void init() {
    // 录制相关
    mScreenRecorderManage.init(BaseApp.getContext());
    mScreenRecorderManage.addRecordStatusCallBack(TAG,
        new RecordBack.RecordStatusCallbacks() {
          @Override
          public void onReady() {
            Log.d(TAG, "RecordManager onReady: ");
            EventBus.getDefault().post(
                RecordReadyEvent.newInstance(ScreenRecorderManage.RecordingState.READY));
            // Each recorder callback first posts the status event for other screens and then
            // updates the notification.
            onReadyCallback();
          }

          @Override
          public void onRecordStart() {
            Log.d(TAG, "RecordManager onRecordStart: ");
            EventBus.getDefault().post(
                RecordStartEvent.newInstance(ScreenRecorderManage.RecordingState.RECORDING));
            onStartCallback();
          }

          @Override
          public void onRecordPause() {
            Log.d(TAG, "RecordManager onRecordPause: ");
            EventBus.getDefault().post(
                RecordPauseEvent.newInstance(ScreenRecorderManage.RecordingState.PAUSED)
            );
            onPauseCallback();
          }

          @Override
          public void onRecordResume() {
            Log.d(TAG, "RecordManager onRecordResume: ");
            EventBus.getDefault().post(
                RecordResumeEvent.newInstance(ScreenRecorderManage.RecordingState.RECORDING));
            onResumeCallback();
          }

          @Override
          public void onRecordStop() {
            Log.d(TAG, "RecordManager onRecordStop: ");
            EventBus.getDefault().post(
                RecordStopEvent.newInstance(ScreenRecorderManage.RecordingState.STOPPED));
            // An empty time string clears any elapsed-time display that listens for
            // RecordTimeEvent.
            EventBus.getDefault().post(
                RecordTimeEvent.newInstance("")
            );
            EventBus.getDefault().post(GetVideoListEvent.newInstance());

            // Indexes the finished file so it becomes visible to media listings, refreshes the
            // video list and opens the preview of mScreenRecorderFilePath.
            AVFileUtil.INSTANCE.indexFile(BaseApp.getContext(), mScreenRecorderFilePath);
            navToPreview(false);

            onStopCallback();
          }

          @Override
          public void onRecordTime(String time) {
            EventBus.getDefault().post(
                RecordTimeEvent.newInstance(time)
            );
            onTimeCallback(time);
          }

          @Override
          public void onError(Exception e) {
            // An error ends the session like a stop, posting STOPPED through RecordErrorEvent and
            // resetting the notification, but the file is neither indexed nor previewed.
            Log.d(TAG, "RecordManager onError: " + e.getLocalizedMessage());
            EventBus.getDefault().post(
                RecordErrorEvent.newInstance(ScreenRecorderManage.RecordingState.STOPPED)
            );
            EventBus.getDefault().post(
                RecordTimeEvent.newInstance("")
            );
            ToastUtils.showShort("录制发生错误: " + e.getLocalizedMessage());
            onStopCallback();
          }
        });
    // 截图
    ScreenshotManage.Companion.getInstance()
        .init(BaseApp.getContext(), new ScreenshotManage.OnShotListener() {
          @Override
          public void onScreenshotFinish() {
            // Runs when a capture has finished: indexes and lists the new image, then restores the
            // floating ball that startScreenshot hid, but only if the setting allows it.
            AVFileUtil.INSTANCE.indexFile(BaseApp.getContext(), mScreenshotFilePath);
            EventBus.getDefault().post(GetImgListEvent.newInstance());

            boolean isShow = SPManager.INSTANCE.showFloatButton();
            FloatingService.actionStart(RecordingService.this,
                isShow ? FloatingService.FLOAT_BALL_SHOW : FloatingService.FLOAT_BALL_HIDE);
          }
        });

    IntentFilter filter = new IntentFilter();
    filter.addAction(RECEIVER_ACTION);
    // Android 13 and later require an export flag for runtime receivers; NOT_EXPORTED limits it to
    // this app's own broadcasts, which getPendingIntent targets by package.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    else registerReceiver(receiver, filter);

    mNotification = createNotification();
    // Entering the foreground inside onCreate keeps the service running as a foreground service
    // for as long as it lives.
    startForeground(NOTIFICATION_ID, mNotification);
  }

  /**
   * Builds the idle notification: the pause slot is wired to start, the stop button is disabled,
   * the time shows a grey 00:00 and the recording icon is hidden. onStopCallback restores this
   * same state.
   */
  private Notification createNotification() {
    Notification notification;
    // Notification channels exist only on Android 8.0 and later; the channel is low importance,
    // silent and without vibration, and the builder below refers to it by the same ID.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel notificationChannel = new NotificationChannel("CHANNEL_ONE_ID",
          "CHANNEL_ONE_ID", NotificationManager.IMPORTANCE_LOW);

      notificationChannel.enableLights(false);
      notificationChannel.setLightColor(Color.RED);
      notificationChannel.setShowBadge(true);
      notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);

      // 设置无声音。
      notificationChannel.setSound(null,null);
      notificationChannel.setVibrationPattern(null);

      NotificationManager notificationManager = (NotificationManager) getSystemService(
          NOTIFICATION_SERVICE);
      notificationManager.createNotificationChannel(notificationChannel);
    }

    mRemoteViews = new RemoteViews(getPackageName(), R.layout.remote_view_record);

    mRemoteViews.setOnClickPendingIntent(
        R.id.rl_rvr_pause,
        getPendingIntent(this, CMD_RECORD_START));
    mRemoteViews.setOnClickPendingIntent(
        R.id.rl_rvr_screenshot,
        getPendingIntent(this, CMD_SCREENSHOT));

    // The recording icon stays hidden until onStartCallback shows it.
    mRemoteViews.setViewVisibility(R.id.iv_rvr_icon, View.GONE);
    mRemoteViews.setImageViewResource(
        R.id.iv_rvr_stop,
        R.mipmap.ic_stop_disabled
    );
    mRemoteViews.setOnClickPendingIntent(
        R.id.rl_rvr_stop,
        getPendingIntent(this, CMD_EMPTY)
    );
    mRemoteViews.setTextColor(
        R.id.tv_rvr_time,
        ColorUtils.getColor(R.color.remote_view_record_tv_color_disabled)
    );
    mRemoteViews.setTextViewText(R.id.tv_rvr_time, "00:00");

    // Ongoing, so the user cannot swipe away the control notification during recording.
    notification = new NotificationCompat.Builder(this, "CHANNEL_ONE_ID")
        .setVisibility(Notification.VISIBILITY_SECRET)
        .setSmallIcon(R.mipmap.ic_recorder_app_icon)
        .setTicker("")
        // 取消震动
        .setVibrate(null)
        .setOngoing(true)
        .setCustomContentView(mRemoteViews)
        .build();

    mNotification = notification;
    return notification;
  }

  /**
   * Opens the preview for whichever file the last capture wrote.
   */
  private void navToPreview(boolean isShot) {
    String filePath = isShot ? mScreenshotFilePath : mScreenRecorderFilePath;
    PreviewAct.actionStart(BaseApp.getContext(), isShot, filePath);
  }

  private void navToPermission(boolean isScreenshot) {
    CapturePermissionAct.actionStart(RecordingService.this, isScreenshot);
  }

  /**
   * Intents without an action, and actions with no case, are ignored.
   */
  private void handleIntent(Intent intent) {
    if (ObjectUtils.isEmpty(intent) || ObjectUtils.isEmpty(intent.getAction())) {
      return;
    }

    String action = intent.getAction();

    switch (action) {
      case SCREEN_RECORDING_START:
        handleRecordStart(intent);
        break;
      case SCREEN_RECORDING_PAUSE:
        handleRecordPause();
        break;
      case SCREEN_RECORDING_RESUME:
        handleRecordResume();
        break;
      case SCREEN_RECORDING_STOP:
        handleRecordStop();
        break;
      case SCREENSHOT:
        handleScreenShot(intent);
        break;
      default:
        break;
    }
  }

  /**
   * Order of checks: a cached result is reused; otherwise a result in the intent is stored and
   * used; otherwise the permission screen opens and no recording starts.
   */
  private void handleRecordStart(Intent intent) {
    Log.d(TAG, "handleRecordStart: ");

    if (ObjectUtils.isEmpty(mResultIntent)) {
      Parcelable parcelableExtra = intent.getParcelableExtra(RecordConstants.REQUEST_INTENT_DATA);
      if (parcelableExtra != null) {
        mResultIntent = intent.getParcelableExtra(RecordConstants.REQUEST_INTENT_DATA);
        // A missing code falls back to -1.
        mResultCode = intent.getIntExtra(RecordConstants.REQUEST_INTENT_CODE, -1);

        startRecording();
      } else {
        navToPermission(false);
      }
    } else {
      startRecording();
    }
  }

  private void handleRecordStop() {
    Log.d(TAG, "handleRecordStop: ");
    mScreenRecorderManage.stopRecording();
  }

  private void handleRecordResume() {
    Log.d(TAG, "handleRecordResume: ");
    mScreenRecorderManage.resumeRecording();
  }

  private void handleRecordPause() {
    Log.d(TAG, "handleRecordPause: ");

    mScreenRecorderManage.pauseRecording();
  }

  /**
   * Follows the same permission checks as handleRecordStart, but opens the permission screen in
   * screenshot mode.
   */
  private void handleScreenShot(Intent intent) {
    Log.d(TAG, "handleScreenShot: ");
    if (ObjectUtils.isEmpty(mResultIntent)) {
      Parcelable parcelableExtra = intent.getParcelableExtra(RecordConstants.REQUEST_INTENT_DATA);
      if (parcelableExtra != null) {
        mResultIntent = intent.getParcelableExtra(RecordConstants.REQUEST_INTENT_DATA);
        mResultCode = intent.getIntExtra(RecordConstants.REQUEST_INTENT_CODE, -1);

        startScreenshot();
      } else {
        navToPermission(true);
      }
    } else {
      startScreenshot();
    }
  }

  /**
   * Binds the floating service, builds a timestamped .mp4 path, makes sure a projection exists,
   * turns the saved settings into numeric types, and hands all of it to the recorder.
   */
  private void startRecording() {
    // 悬浮窗连接
    if (!isBinderConnection) {
      // BIND_WAIVE_PRIORITY keeps this binding from raising the floating service's process
      // priority.
      bindService(
              new Intent(this, FloatingService.class),
              mFloatServiceConnection,
              Context.BIND_WAIVE_PRIORITY);
      isBinderRequested = true;
    }

    // 存储目录准备
    AVFileUtil.INSTANCE.createDirectory(AVFileUtil.INSTANCE.getSCREEN_RECORD_PATH());
    Date date = Calendar.getInstance().getTime();
    String strTime = mFormat.format(date);

    // Saved in a field because onRecordStop indexes and previews this path later.
    mScreenRecorderFilePath = AVFileUtil.INSTANCE.getSCREEN_RECORD_PATH() + strTime + ".mp4";

    // The projection is created at most once per service and reused across recordings.
    if (ObjectUtils.isEmpty(mMediaProjection)) {
      mMediaProjection = getMediaProjection();
    }

    /*
     *  开始服务开始录屏
     */
    // 倒计时时间
    int countdownSecond = 0;
    // Countdown setting mapped to seconds: 3, 5 or 10; any other value gives 0.
    String countdown = SPManager.INSTANCE.countdown();
    if (countdown.equals(SPManager.Constants.VALUE_SETTING_CD_3)) {
      countdownSecond = 3;
    } else if (countdown.equals(SPManager.Constants.VALUE_SETTING_CD_5)) {
      countdownSecond = 5;
    } else if (countdown.equals(SPManager.Constants.VALUE_SETTING_CD_10)) {
      countdownSecond = 10;
    }

    // 录屏分辨率
    int captureQualityType = 0;
    // Resolution setting mapped to a type: the 720 setting gives 1; 1080 and any other value keep
    // 0.
    String resolution = SPManager.INSTANCE.recordResolution();
    if (resolution.equals(SPManager.Constants.VALUE_RECORD_RESOLUTION_720)) {
      captureQualityType = 1;
    } else if (resolution.equals(SPManager.Constants.VALUE_RECORD_RESOLUTION_1080)) {
      // 默认值
    }

    // 录制方向
    int recordOrientationType = 0;
    String orientation = SPManager.INSTANCE.recordOrientation();
    // Orientation setting mapped to a type: auto keeps 0, landscape gives 2, and any other value
    // gives 1.
    if (orientation.equals(SPManager.Constants.VALUE_RECORD_ORIENTATION_AUTO)) {

    } else if (orientation.equals(SPManager.Constants.VALUE_RECORD_ORIENTATION_LANDSCAPE)) {
      recordOrientationType = 2;
    } else {
      recordOrientationType = 1;
    }

    // 录制帧率
    int frameRateType = 0;
    String frameSetting = SPManager.INSTANCE.frameSetting();
    // Frame-rate setting mapped to a type: 60 keeps 0, 50 gives 1, 40 gives 2, 30 gives 3, and any
    // other value gives 4.
    if (frameSetting.equals(SPManager.Constants.VALUE_SETTING_FRAME_60)) {

    } else if (frameSetting.equals(SPManager.Constants.VALUE_SETTING_FRAME_50)) {
      frameRateType = 1;
    } else if (frameSetting.equals(SPManager.Constants.VALUE_SETTING_FRAME_40)) {
      frameRateType = 2;
    } else if (frameSetting.equals(SPManager.Constants.VALUE_SETTING_FRAME_30)) {
      frameRateType = 3;
    } else {
      frameRateType = 4;
    }

    boolean openMic = SPManager.INSTANCE.openMic();

    // Argument order is path, countdown, quality, orientation, frame rate, microphone flag,
    // projection. For example, a 5-second countdown, 720 setting, landscape and 30 fps pass 5, 1,
    // 2 and 3.
    mScreenRecorderManage.startRecording(
        mScreenRecorderFilePath,
        countdownSecond,
        captureQualityType,
        recordOrientationType,
        frameRateType,
        openMic,
            mMediaProjection
    );
  }

  /**
   * Hides the floating ball, builds a timestamped .png path, and starts the capture one second
   * later on the main thread.
   */
  private void startScreenshot() {
    if (ObjectUtils.isEmpty(mMediaProjection)) {
      // The return value is not needed, because getMediaProjection stores the projection in
      // mMediaProjection itself.
      getMediaProjection();
    }

    // 悬浮球隐藏
    FloatingService.actionStart(RecordingService.this, FloatingService.FLOAT_BALL_HIDE);

    AVFileUtil.INSTANCE.createDirectory(AVFileUtil.INSTANCE.getSCREEN_IMG_PATH());
    Date date = Calendar.getInstance().getTime();
    String strTime = mFormat.format(date);
    mScreenshotFilePath = AVFileUtil.INSTANCE.getSCREEN_IMG_PATH() + strTime + ".png";

    // The one-second delay gives the hide request time to take effect before the capture starts.
    // The path is read from the field when the Runnable runs.
    Handler handler = new Handler(Looper.getMainLooper());
    handler.postDelayed(new Runnable() {
      @Override
      public void run() {
        ScreenshotManage.Companion.getInstance()
            .startScreenShot(mMediaProjection, mScreenshotFilePath);
      }
    }, 1000);
  }

  /**
   * Creates a projection from the cached permission code and intent and stores it in the field as
   * well as returning it.
   */
  private MediaProjection getMediaProjection() {
    Log.d(TAG, "getMediaProjection: code: " + mResultCode + " intent: " + mResultIntent);
    MediaProjectionManager mediaProjectionManager = (MediaProjectionManager)
        getSystemService(MEDIA_PROJECTION_SERVICE);
    mMediaProjection = mediaProjectionManager.getMediaProjection(mResultCode, mResultIntent);

    return mMediaProjection;
  }

  /**
   * ========================================================================================
   * 工具方法
   * ========================================================================================
   */
  public static ScreenRecorderManage.RecordingState getRecordingState() {
    // Static, so callers can read the shared recorder singleton without a reference to the
    // service.
    return ScreenRecorderManage.Companion.getInstance().recordStatus();
  }

  /**
   * ========================================================================================
   * 通知相关
   * ========================================================================================
   */
  /**
   * 点击事件抽取 传入一个String的key字符串 返回对应Action的延迟启动的PendingIntent
   */
  private PendingIntent getPendingIntent(Context context, String key) {
    // The broadcast carries the command in KEY_EVENT and is limited to this package, so the
    // unexported receiver registered in init can receive it.
    Intent intent = new Intent();
    intent.setAction(RECEIVER_ACTION);
    intent.setPackage(context.getPackageName());
    Bundle bundle = new Bundle();
    bundle.putString(KEY_EVENT, key);
    intent.putExtras(bundle);

    // Each command key gets its own broadcast request code (1 to 5). PendingIntents that differ
    // only in extras count as equal, so the codes keep one button's intent from replacing
    // another's. FLAG_UPDATE_CURRENT refreshes the extras and FLAG_IMMUTABLE stops them being
    // changed.
    int requestCode = -1;
    switch (key) {
      case CMD_RECORD_START:
        requestCode = 0;
        break;
      case CMD_RECORD_STOP:
        requestCode = 1;
        break;
      case CMD_RECORD_PAUSE:
        requestCode = 2;
        break;
      case CMD_RECORD_RESUME:
        requestCode = 3;
        break;
      case CMD_SCREENSHOT:
        requestCode = 4;
        break;
      default:
        break;
    }

    PendingIntent intentResult = null;
    // Any key without a code, such as CMD_EMPTY, leaves the result null.
    switch (requestCode) {
      case 0:
        intentResult = PendingIntent
            .getBroadcast(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        break;
      case 1:
        intentResult = PendingIntent
            .getBroadcast(context, 2, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        break;
      case 2:
        intentResult = PendingIntent
            .getBroadcast(context, 3, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        break;
      case 3:
        intentResult = PendingIntent
            .getBroadcast(context, 4, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        break;
      case 4:
        intentResult = PendingIntent
            .getBroadcast(context, 5, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        break;
      default:
        break;
    }
    return intentResult;
  }

  /**
   * 接收广播
   */
  private BroadcastReceiver receiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Maps the command string back to an index and posts the matching command event instead of
      // calling the recorder directly.
      if (intent.getAction().equals(RECEIVER_ACTION)) {
        String extra = intent.getStringExtra(KEY_EVENT);

        int requestCode = -1;
        switch (extra) {
          case CMD_RECORD_START:
            requestCode = 0;
            break;
          case CMD_RECORD_STOP:
            requestCode = 1;
            break;
          case CMD_RECORD_PAUSE:
            requestCode = 2;
            break;
          case CMD_RECORD_RESUME:
            requestCode = 3;
            break;
          case CMD_SCREENSHOT:
            requestCode = 4;
            break;
          default:
            break;
        }

        switch (requestCode) {
          case 0:
            EventBus.getDefault().post(RcmdStartEvent.newInstance());
            break;
          case 1:
            EventBus.getDefault().post(RcmdStopEvent.newInstance());
            break;
          case 2:
            EventBus.getDefault().post(RcmdPauseEvent.newInstance());
            break;
          case 3:
            EventBus.getDefault().post(RcmdResumeEvent.newInstance());
            break;
          case 4:
            EventBus.getDefault().post(RcmdScreenshotEvent.newInstance());
            // A screenshot also collapses the notification shade.
            StatusBarUtil.collapseStatusBar(BaseApp.getContext());
            break;
          default:
            break;
        }
      }
    }
  };

  /**
   * Called on every time tick from the recorder and re-posts the notification with the new elapsed
   * time.
   */
  private void onTimeCallback(String time) {
    mRemoteViews.setTextViewText(R.id.tv_rvr_time, time);
    NotificationManagerCompat.from(this).notify(NOTIFICATION_ID, mNotification);
  }

  /**
   * Countdown state: relabels the pause slot, collapses the shade, and prepares the front-camera
   * overlay when that setting is on. The overlay is shown later, in onStartCallback.
   */
  private void onReadyCallback() {
    // 修改通知状态。

    mRemoteViews.setTextViewText(R.id.tv_rvr_pause, "倒计时中");

    NotificationManagerCompat.from(this).notify(NOTIFICATION_ID,
        mNotification);

    // 收起通知栏
    StatusBarUtil.collapseStatusBar(BaseApp.getContext());

    // 显示前置摄像头
    boolean frontCamera = SPManager.INSTANCE.frontCamera();
    // init must have run before onStartCallback calls show.
    if (frontCamera) {
      FloatCamera.INSTANCE.init(this);
    }
  }

  /**
   * Recording state: enables stop, switches the pause slot from start to pause, turns the time
   * text black, and shows the recording icon.
   */
  private void onStartCallback() {
    // 修改通知状态。
    mRemoteViews.setImageViewResource(
            R.id.iv_rvr_stop,
            R.mipmap.ic_stop);
    mRemoteViews.setOnClickPendingIntent(
            R.id.rl_rvr_stop,
            getPendingIntent(this, CMD_RECORD_STOP));
    mRemoteViews.setOnClickPendingIntent(
            R.id.rl_rvr_pause,
            getPendingIntent(this, CMD_RECORD_PAUSE));
    mRemoteViews.setImageViewResource(
            R.id.iv_rvr_pause,
            R.mipmap.ic_pause
    );
    mRemoteViews.setTextViewText(R.id.tv_rvr_pause, "暂停");
    // Resources.getColor(int) is used here, while the idle and stop states use ColorUtils for the
    // disabled color.
    mRemoteViews.setTextColor(R.id.tv_rvr_time, getResources().getColor(R.color.black));
    mRemoteViews.setViewVisibility(R.id.tv_rvr_time, View.VISIBLE);
    mRemoteViews.setViewVisibility(R.id.iv_rvr_icon, View.VISIBLE);

    NotificationManagerCompat.from(this).notify(NOTIFICATION_ID,
            mNotification);

    // 收起通知栏
    StatusBarUtil.collapseStatusBar(BaseApp.getContext());

    // 显示前置摄像头
    boolean frontCamera = SPManager.INSTANCE.frontCamera();
    if (frontCamera) {
      Log.d(TAG, "onStartCallback: floatCamera " + frontCamera);
      FloatCamera.INSTANCE.show();
    }
  }

  /**
   * Paused state: the pause slot now sends CMD_RECORD_RESUME and shows the play icon with the
   * continue label.
   */
  private void onPauseCallback() {
    // 修改通知状态。
    mRemoteViews.setOnClickPendingIntent(
        R.id.rl_rvr_pause,
        getPendingIntent(this, CMD_RECORD_RESUME));
    mRemoteViews.setImageViewResource(
        R.id.iv_rvr_pause,
        R.mipmap.ic_play_noti
    );
    mRemoteViews.setTextViewText(R.id.tv_rvr_pause, "继续");

    NotificationManagerCompat.from(this).notify(NOTIFICATION_ID,
        mNotification);
  }

  /**
   * Back to the recording state of the pause slot; the stop button set in onStartCallback stays as
   * it is.
   */
  private void onResumeCallback() {
    // 修改通知状态。
    mRemoteViews.setOnClickPendingIntent(
        R.id.rl_rvr_pause, getPendingIntent(this, CMD_RECORD_PAUSE)
    );
    mRemoteViews.setImageViewResource(
        R.id.iv_rvr_pause, R.mipmap.ic_pause
    );
    mRemoteViews.setTextViewText(R.id.tv_rvr_pause, "暂停");

    NotificationManagerCompat.from(this).notify(NOTIFICATION_ID, mNotification);
  }

  /**
   * Returns the notification to the idle layout from createNotification, with start in the pause
   * slot and a disabled stop button, then collapses the shade and hides the camera overlay. Both a
   * normal stop and an error end here.
   */
  private void onStopCallback() {
    // 修改通知状态。
    mRemoteViews.setTextViewText(R.id.tv_rvr_time, "00:00");
    mRemoteViews.setTextColor(
        R.id.tv_rvr_time,
        ColorUtils.getColor(R.color.remote_view_record_tv_color_disabled));
    mRemoteViews.setViewVisibility(R.id.iv_rvr_icon, View.GONE);

    mRemoteViews.setOnClickPendingIntent(
        R.id.rl_rvr_pause,
        getPendingIntent(this, CMD_RECORD_START));
    mRemoteViews.setImageViewResource(R.id.iv_rvr_pause, R.mipmap.ic_play_noti);
    mRemoteViews.setTextViewText(R.id.tv_rvr_pause, getResources().getString(R.string.remote_view_record_start));

    mRemoteViews.setImageViewResource(
        R.id.iv_rvr_stop,
        R.mipmap.ic_stop_disabled);
    mRemoteViews.setOnClickPendingIntent(
        R.id.rl_rvr_stop,
        getPendingIntent(this, CMD_EMPTY));

    NotificationManagerCompat.from(this).notify(NOTIFICATION_ID,
        mNotification);

    // 收起通知栏
    StatusBarUtil.collapseStatusBar(BaseApp.getContext());

    // 隐藏相机
    FloatCamera.INSTANCE.hide();
  }
}
