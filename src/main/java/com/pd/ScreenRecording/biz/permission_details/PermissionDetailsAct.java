/*
 * Shows five permission rows (storage, phone state, audio recording, camera, drawing over other
 * apps), marks each as granted or not, and lets the user tap a missing one to request it through
 * PermissionUtils. onCreate runs initViews, which binds the rows, sets their titles and wires the
 * clicks, and then initData, which reads the current grant state into every row. Each click
 * handler returns at once if the permission is already held; otherwise it requests it and sets the
 * row's status from the callback. Granting the overlay permission also starts FloatingService,
 * with show or hide taken from SPManager. onActivityResult handles the system overlay settings
 * screen returning with request code 99.
 */
package com.pd.ScreenRecording.biz.permission_details;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import com.blankj.utilcode.util.PermissionUtils;
import com.blankj.utilcode.util.RomUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.pd.ScreenRecording.R;
import com.pd.ScreenRecording.base.BaseActivity;
import com.pd.ScreenRecording.services.floating_service.FloatingService;
import com.pd.ScreenRecording.sp.SPManager;
import com.pd.ScreenRecording.widgets.itemviews.PermissionItemView;

import java.lang.reflect.Method;

/**
 * <pre>
 *     desc   : 权限详情界面
 * </pre>
 */
public class PermissionDetailsAct extends BaseActivity {

  /**
   * Passed to startActivityForResult in requestWindowPermission and matched in onActivityResult,
   * so both places must use this same value.
   */
  private static final int WINDOW_PERMISSION_REQUEST_CODE = 99;
  private static final String TAG = "PermissionDetailsAct";
  private ImageView mIvBack;
  private TextView mTvTitle;

  /**
   * FLAG_ACTIVITY_NEW_TASK is added only for non-Activity contexts (such as a service or the
   * application), because Android requires a new task when an activity is started from outside an
   * activity.
   */
  public static void actionStart(Context context) {
    Intent intent = new Intent(context, PermissionDetailsAct.class);
    if (!(context instanceof Activity)) {
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }
    context.startActivity(intent);
  }

  @Override
  protected int getLayoutId() {
    return R.layout.act_premission_details;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    initViews();
    initData();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  protected void initViews() {
    // The row fields assigned here are read by initData, so onCreate must call initViews before
    // initData.
    mIvBack = findViewById(R.id.iv_header_back);
    mTvTitle = findViewById(R.id.tv_header_title);

    mPivStorage = findViewById(R.id.piv_apd_storage);
    mPivPhoneState = findViewById(R.id.piv_apd_phone);
    mPivAudio = findViewById(R.id.piv_apd_audio);
    mPivCamera = findViewById(R.id.piv_apd_camera);
    mPivOverlay = findViewById(R.id.piv_apd_overlay);

    mPivStorage.setTitles("存储位置权限", "拒绝此权限，将无法生成视频在手机内");
    mPivPhoneState.setTitles("手机状态权限", "拒绝此权限，将无法进行屏幕录制");
    mPivAudio.setTitles("录音权限", "拒绝此权限，录制的视频将没有声音");
    mPivCamera.setTitles("摄像头权限", "拒绝此权限，将无法开启前置主播模式");
    mPivOverlay.setTitles("在其他应用上层显示", "拒绝此权限，将无法开启悬浮快捷按钮");

    mTvTitle.setText("必要权限检测");

    initClicks();
  }

  private void initClicks() {
    mIvBack.setOnClickListener(view -> finish());
    mPivStorage.setOnClickListener(view -> {
      // The same "STORAGE" string is checked again in initData, so a change here must be made in
      // both places. Tapping a granted row does nothing, because this screen only requests
      // permissions and never revokes them.
      if (PermissionUtils.isGranted("STORAGE")) {
        return;
      }
      PermissionUtils
          .permission("STORAGE")
          .callback(
              new PermissionUtils.SimpleCallback() {
                @Override
                public void onGranted() {
                  mPivStorage.setStatus(true);
                }

                @Override
                public void onDenied() {
                  mPivStorage.setStatus(false);
                }
              })
          .request();
    });
    mPivPhoneState.setOnClickListener(view -> {
      if (PermissionUtils.isGranted(android.Manifest.permission.READ_PHONE_STATE)) {
        return;
      }
      PermissionUtils
          .permission(android.Manifest.permission.READ_PHONE_STATE)
          .callback(new PermissionUtils.SimpleCallback() {
            @Override
            public void onGranted() {
              mPivPhoneState.setStatus(true);
            }

            @Override
            public void onDenied() {
              mPivPhoneState.setStatus(false);
            }
          }).request();
    });
    mPivAudio.setOnClickListener(view -> {
      if (PermissionUtils.isGranted(android.Manifest.permission.RECORD_AUDIO)) {
        return;
      }
      PermissionUtils
          .permission(android.Manifest.permission.RECORD_AUDIO)
          .callback(new PermissionUtils.SimpleCallback() {
            @Override
            public void onGranted() {
              mPivAudio.setStatus(true);

            }

            @Override
            public void onDenied() {
              mPivAudio.setStatus(false);

            }
          }).request();
    });
    mPivCamera.setOnClickListener(view -> {
      if (PermissionUtils.isGranted(android.Manifest.permission.CAMERA)) {
        return;
      }
      PermissionUtils
          .permission(android.Manifest.permission.CAMERA)
          .callback(new PermissionUtils.SimpleCallback() {
            @Override
            public void onGranted() {
              mPivCamera.setStatus(true);
            }

            @Override
            public void onDenied() {
              mPivCamera.setStatus(false);
            }
          }).request();
    });

    mPivOverlay.setOnClickListener(view -> {
      // Below Android M the overlay permission counts as granted, so the row shows as granted and
      // a tap does nothing.
      boolean hasOverlaysPermission = true;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        hasOverlaysPermission = PermissionUtils.isGrantedDrawOverlays();
      }
      if (hasOverlaysPermission) {
        return;
      }
      // The same SDK check is repeated here, so on older versions no request is made even if the
      // first check changes.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        PermissionUtils.requestDrawOverlays(
            new PermissionUtils.SimpleCallback() {
              @Override
              public void onGranted() {
                mPivOverlay.setStatus(true);
                // The floating service starts right after the grant, without waiting for
                // onActivityResult.
                startFloatingBallService();
              }

              @Override
              public void onDenied() {
                mPivOverlay.setStatus(false);
              }
            });
      }
    });
  }

  @Override
  protected void initData() {
    // Grant state is read once, at creation. onResume does not read it again, so a change made in
    // system settings only shows after the activity is created again.
    boolean hasStorage = PermissionUtils.isGranted("STORAGE");
    boolean hasReadPhoneState = PermissionUtils.isGranted(Manifest.permission.READ_PHONE_STATE);
    boolean hasRecordAudio = PermissionUtils.isGranted(Manifest.permission.RECORD_AUDIO);
    boolean hasCamera = PermissionUtils.isGranted(Manifest.permission.CAMERA);
    boolean hasOverlaysPermission = true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      hasOverlaysPermission = PermissionUtils.isGrantedDrawOverlays();
    }
    mPivStorage.setStatus(hasStorage);
    mPivPhoneState.setStatus(hasReadPhoneState);
    mPivAudio.setStatus(hasRecordAudio);
    mPivCamera.setStatus(hasCamera);
    mPivOverlay.setStatus(hasOverlaysPermission);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    Log.d(TAG, "onActivityResult: ");
    //悬浮窗权限回调
    if (requestCode == WINDOW_PERMISSION_REQUEST_CODE) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        // The recheck runs 1000 ms after the result arrives. On Vivo devices below Android Q the
        // service starts even when the check returns false; all other devices show a failure toast
        // in that case.
        new Handler().postDelayed(new Runnable() {
          @Override
          public void run() {
            boolean hasSysPermission = checkWindowPermission();
            if (hasSysPermission || (RomUtils.isVivo() && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)) {
              startFloatingBallService();
            } else {
              ToastUtils.showShort("获取悬浮窗权限失败!");
            }
          }
        }, 1000);
      }
    }

  }

  /**
   * 启动悬浮球服务
   */
  final void startFloatingBallService() {
    // The service is started in both cases; the saved preference only decides whether
    // FLOAT_BALL_SHOW or FLOAT_BALL_HIDE is sent, telling the service whether to show the ball.
    boolean showFloatButton = SPManager.INSTANCE.showFloatButton();
    Log.d(TAG, "startFloatingBallService: " + showFloatButton);
    FloatingService.actionStart(this,
        showFloatButton ? FloatingService.FLOAT_BALL_SHOW : FloatingService.FLOAT_BALL_HIDE);
  }

  /**
   * 请求悬浮窗权限
   */
  private void requestWindowPermission() {
    // On Android M and later, Vivo below Q and Xiaomi on R or later only log. Other devices open
    // the system overlay settings page for this package, and the result comes back to
    // onActivityResult.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      if (RomUtils.isVivo() && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
        Log.d(TAG, "requestWindowPermission: vivo: spe");
      } else if (RomUtils.isXiaomi() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        Log.d(TAG, "requestWindowPermission: miui 11 spe");
      } else {
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
            Uri.parse("package:" + getPackageName()));
        startActivityForResult(intent, WINDOW_PERMISSION_REQUEST_CODE);
      }
    } else {
      Log.d(TAG, "requestWindowPermission: 6.0-");
    }
  }

  /**
   * 检测悬浮窗权限
   */
  private boolean checkWindowPermission() {
    // Below Android M the result stays true; the ROM checks in that branch do not change it.
    boolean result = true;
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
      // 6.0 以下不做检测，默认视为已授权
      if (!RomUtils.isXiaomi() && !RomUtils.isHuawei() && !RomUtils.isOppo()) {
        RomUtils.isVivo();
      }
    } else {
      result = checkSysWindowPermission();
    }
    return result;
  }

  /**
   * 检测系统悬浮窗权限
   */
  private boolean checkSysWindowPermission() {
    boolean result = true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      result = false;
      try {
        // This calls Settings.canDrawOverlays(Context) through reflection. Any exception during
        // lookup or invocation leaves result false, so a failure counts as not granted.
        Class clazz = Settings.class;
        Method canDrawOverlays = clazz.getDeclaredMethod("canDrawOverlays", Context.class);
        result = (boolean) canDrawOverlays.invoke(null, this);
      } catch (Exception e) {
      }
    }
    return result;
  }

  /**
   * Assigned in initViews. They are read by initData and by the permission callbacks, which update
   * a row's status after a request.
   */
  PermissionItemView mPivStorage;
  PermissionItemView mPivPhoneState;
  PermissionItemView mPivAudio;
  PermissionItemView mPivCamera;
  PermissionItemView mPivOverlay;

}
