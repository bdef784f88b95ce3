/*
 * Runs a short-lived screen that first requests the storage, phone-state, audio and camera
 * permissions and then the system screen-capture consent, hands that consent to RecordingService,
 * and closes. actionStart puts the screenshot-or-recording choice into the intent and logs a
 * page-enter event. onCreate reads that choice and starts the permission request. When enough
 * permissions are granted, the capture prompt opens with request code 0x2c. onActivityResult then
 * starts the service in the matching mode or just finishes, in both cases with no exit animation.
 */
package com.pd.ScreenRecording.biz.capture_permission;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;

import com.blankj.utilcode.util.ObjectUtils;
import com.blankj.utilcode.util.PermissionUtils;
import com.pd.ScreenRecording.R;
import com.pd.ScreenRecording.base.BaseActivity;
import com.pd.ScreenRecording.base.BaseApp;
import com.pd.ScreenRecording.constants.UMConstants;
import com.pd.ScreenRecording.services.recording_service.RecordingService;
import com.pd.ScreenRecording.util.notification.StatusBarUtil;
import com.pd.ScreenRecording.util.youmeng.UMUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CapturePermissionAct extends BaseActivity {

    private static final String KEY_IS_SCREENSHOT = "key_is_screenshot";
    private static final String TAG = "CapturePermissionAct";

    private MediaProjectionManager mManager;

    private boolean mIsScreenshot;
    private ImageView mIvClick;

    public static void actionStart(Context context, boolean isScreenshot) {
        Intent intent = new Intent(context, CapturePermissionAct.class);
        intent.putExtra(KEY_IS_SCREENSHOT, isScreenshot);
        // Starting an activity from a non-Activity context, such as a service or the application,
        // requires FLAG_ACTIVITY_NEW_TASK, or startActivity throws.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);

        Map<String, String> map = new HashMap<>();
        map.put("FuChuangQuanXianYe", UMConstants.ENTER);
        UMUtils.getInstance(context).pagesNum(map);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.act_capture_permission;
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
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "onPause: ");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume: ");
    }

    @Override
    protected void initViews() {
        mIvClick = findViewById(R.id.iv_acp_click);
    }

    @Override
    protected void initData() {
        // Defaults to false, so an intent without the extra is treated as a recording request.
        mIsScreenshot = getIntent().getBooleanExtra(KEY_IS_SCREENSHOT, false);
        initPermissions();
    }

    private void initPermissions() {
        PermissionUtils.permission("STORAGE", Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
                .callback(new PermissionUtils.FullCallback() {
                    @Override
                    public void onGranted(List<String> granted) {
                        Log.d(TAG, "onGranted: " + granted);
                        // The capture prompt opens only when at least four permission entries are
                        // granted. A smaller grant returns here without calling finish.
                        if (granted.size() < 4) {
                            return;
                        }
                        initMediaManager();
                    }

                    @Override
                    public void onDenied(List<String> deniedForever, List<String> denied) {
                        Log.d(TAG, "onDenied: " + denied + " " + deniedForever);
                        // Any denial closes the screen before the capture prompt is ever shown.
                        finish();
                    }
                }).request();
    }

    @SuppressLint("WrongConstant")
    private void initMediaManager() {
        mManager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
        Intent mediaProjectionIntent = mManager.createScreenCaptureIntent();
        // 0x2c must match the request-code check in onActivityResult.
        startActivityForResult(mediaProjectionIntent, 0x2c);
        StatusBarUtil.closeSystemDialog(BaseApp.getContext());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an approved prompt that returned a non-empty result Intent starts the service. That
        // Intent and the RESULT_OK code are forwarded so the service receives the user's consent.
        if (requestCode == 0x2c && resultCode == Activity.RESULT_OK && ObjectUtils.isNotEmpty(data)) {
            RecordingService.actionStart(this, mIsScreenshot ? RecordingService.SCREENSHOT : RecordingService.SCREEN_RECORDING_START, data, resultCode);
            finish();
            // Called after finish so this screen closes without a transition animation. The else
            // branch does the same for cancellations.
            overridePendingTransition(0, 0);
        } else {
            finish();
            overridePendingTransition(0, 0);
        }
    }
}
