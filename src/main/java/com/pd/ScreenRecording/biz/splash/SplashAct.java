/*
 * Shows a splash view inside a container and, once it reports success, failure or skip, moves on
 * to the agreement screen or the main screen, or simply closes. A launch that only brings an
 * existing task forward finishes at once. So does a launcher start into a task this activity is
 * not the root of, and neither loads anything. mCanJump is shared by the lifecycle methods and the
 * splash callbacks so that moving on happens only while the activity is resumed. A callback that
 * arrives while paused only arms the flag, and the next onResume runs the deferred doNext.
 */
package com.pd.ScreenRecording.biz.splash;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.FrameLayout;

import com.blankj.utilcode.util.ObjectUtils;
import com.vallelia.news.splashlibrary.callback.SplashCallBack;
import com.vallelia.news.splashlibrary.view.SplashView;
import com.vallelia.news.splashlibrary.view.SplashViewBuilder;
import com.pd.ScreenRecording.R;
import com.pd.ScreenRecording.base.BaseActivity;
import com.pd.ScreenRecording.biz.agreement.AgreementAct;
import com.pd.ScreenRecording.biz.main.MainAct;
import com.pd.ScreenRecording.constants.UMConstants;
import com.pd.ScreenRecording.sp.SPManager;
import com.pd.ScreenRecording.util.youmeng.UMUtils;

import java.util.HashMap;
import java.util.Map;

public class SplashAct extends BaseActivity {

    private static final String TAG = "SplashAct";

    /**
     * Intent extra read by doNext; when true and the agreement is accepted, the splash just
     * finishes instead of opening the main screen.
     */
    private static final String KEY_FETCH = "key_fetch";

    /* 是否可以跳转管理 */
    private boolean mCanJump = false;

    /* 控件 */
    private FrameLayout mFlContainer;
    private SplashView mSplashView;

    /**
     * Starts the splash carrying the fetch flag, then records a page-entry event through UMUtils
     * after the start call.
     */
    public static void actionStart(Context context, boolean fetch) {
        Intent intent = new Intent(context, SplashAct.class);
        intent.putExtra(KEY_FETCH, fetch);

        if (!(context instanceof Activity)) {
            //在非Activity中跳转，必须得加上FLAG_ACTIVITY_NEW_TASK
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        context.startActivity(intent);

        Map<String, String> map = new HashMap<>();
        map.put("KaiPingYe", UMConstants.ENTER);
        UMUtils.getInstance(context).pagesNum(map);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.act_splash;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /* 应用已在后台运行、只是被带到前台时，不再重复显示启动页 */
        Intent intent = getIntent();
        // A relaunch that only brought an existing task to the front finishes here, before
        // initViews and initData, so no second splash view is built.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            finish();
            return;
        }

        initViews();
        // initViews finishes a splash that is not the task root; nothing is loaded for it then.
        if (isFinishing()) {
            return;
        }
        initData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The first onResume after onCreate finds mCanJump false and only arms it; later resumes
        // run doNext, completing a jump that a splash callback deferred while the activity was
        // paused.
        if(mCanJump) {
            doNext();
        }
        mCanJump = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Any callback arriving while paused hits the !mCanJump branch in doNext, which re-arms
        // the flag and leaves the jump to the next onResume.
        mCanJump = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void initViews() {
        mFlContainer = findViewById(R.id.fl_as_container);

        /* 如果本Activity不是处在Task底部，那么finish()掉 */
        if(!this.isTaskRoot()){
            Intent mainIntent = getIntent();
            String action = mainIntent.getAction();
            // Only a launcher MAIN intent is dropped; a non-root splash started through
            // actionStart keeps running. The finish() here is what onCreate detects with
            // isFinishing().
            if(mainIntent.hasCategory(Intent.CATEGORY_LAUNCHER) &&
                    action != null && action.equals(Intent.ACTION_MAIN)) {
                finish();
                return;
            }
        }
    }

    @Override
    protected void initData() {
        /* 穿山甲启动页 */

        mSplashView = new SplashViewBuilder(this)
                .setViewGroup(mFlContainer)
                .setTtAppId("YOUR_TT_APP_ID")
                .setTtNativePosID("YOUR_TT_SPLASH_POS_ID")
                .setIsFullShow(true)
                .setCallBack(new SplashCallBack() {
                    @Override
                    public void onSuccess() {
                        Log.d(TAG, "onSuccess: ");
                        doNext();
                    }

                    @Override
                    public void onFailed() {
                        Log.d(TAG, "onFailed: ");
                        doNext();
                    }

                    @Override
                    public void onSkip() {
                        Log.d(TAG, "onSkip: ");
                        doNext();
                    }

                    @Override
                    public void onClick() {
                        Log.d(TAG, "onClick: ");
                        // A click re-arms mCanJump without moving on; if the activity is then
                        // paused, onPause clears it again and the jump waits for onResume.
                        mCanJump = true;
                    }
                })
                .create();
        // The view is shown only when create() returned a non-empty object.
        if (ObjectUtils.isNotEmpty(mSplashView)) {
            mSplashView.show();
        }
    }

    /**
     * Example: with mCanJump true and the agreement accepted, fetch false opens MainAct and
     * finishes, while fetch true just finishes; without agreement it opens AgreementAct. A call
     * while mCanJump is false does none of these and only arms the flag.
     */
    private void doNext() {
        /* 判断是否是可以下一步的 */
        if(!mCanJump) {
            mCanJump = true;
            return;
        }

        boolean fetch = getIntent().getBooleanExtra(KEY_FETCH, false);
        boolean agreement = SPManager.INSTANCE.agreement();
        Log.d(TAG, "doNext: fetch: " + fetch);
        if (agreement) {
            // 启动主页面
            if (fetch) {
                finish();
            } else {
                navToMain();
            }
        } else {
            // 跳转到用户协议
            navToAgreement();
        }
    }

    /**
     * 主页面
     */
    private void navToMain() {
        MainAct.actionStart(this,0);
        // Finishing right after starting the next screen takes the splash off the back stack, so
        // Back does not return to it.
        finish();
    }

    /**
     * 用户协议
     */
    private void navToAgreement() {
        AgreementAct.actionStart(this);
        // Same as navToMain: the splash is removed once the agreement screen is started.
        finish();
    }
}
