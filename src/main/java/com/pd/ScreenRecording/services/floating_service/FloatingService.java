/*
 * Runs a floating ball with a pop-out menu that drives screen recording and screenshots while the
 * app is in the background. onCreate builds the ball once through initButton and then registers on
 * EventBus. Menu clicks and Rcmd events send commands to RecordingService as intents. The Record
 * events that come back swap the menu between the ready list (start, screenshot, home) and the
 * started list (pause/resume, stop, screenshot, home), and update icons and the ball text.
 * Visibility is set by the saved setting, by the FLOAT_BALL_SHOW/HIDE intent actions, and by
 * ShowFloatBallEvent.
 */
package com.pd.ScreenRecording.services.floating_service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.View;

import com.blankj.utilcode.util.ObjectUtils;
import com.blankj.utilcode.util.ScreenUtils;
import com.blankj.utilcode.util.SizeUtils;
import com.pd.ScreenRecording.R;
import com.pd.ScreenRecording.base.BaseApp;
import com.pd.ScreenRecording.biz.splash.SplashAct;
import com.pd.ScreenRecording.constants.UMConstants;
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
import com.pd.ScreenRecording.event.setting.ShowFloatBallEvent;
import com.pd.ScreenRecording.services.recording_service.RecordingService;
import com.pd.ScreenRecording.sp.SPManager;
import com.pd.ScreenRecording.util.youmeng.UMUtils;
import com.pd.ScreenRecording.widgets.floaButton.CountDownAnimation;
import com.pd.ScreenRecording.widgets.floaButton.FloatBallManager;
import com.pd.ScreenRecording.widgets.floaButton.floatball.FloatBallCfg;
import com.pd.ScreenRecording.widgets.floaButton.menu.FloatMenuCfg;
import com.pd.ScreenRecording.widgets.floaButton.menu.MenuItem;
import com.bratalia.screenrecord.library.recorder.ScreenRecorderManage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FloatingService extends Service implements IRecordEvent {

    /**
     * Intent actions that handleIntent recognises; send them through actionStart, and any other
     * action is ignored.
     */
    public static final String FLOAT_BALL_SHOW = "float_ball_show";
    public static final String FLOAT_BALL_HIDE = "float_ball_hide";
    private static final String TAG = "FloatingService";
    private FloatingServiceBinder mBinder;
    private FloatBallManager mFloatBallManager;
    /**
     * Index 0 must stay the start item, because stop() resets its icon through get(0); keep the
     * insertion order in initReadyMenuItems.
     */
    private List<MenuItem> mReadyMenuItems = new ArrayList<>();
    /**
     * Index 0 must stay the pause/resume item, because the stop, start, pause and resume callbacks
     * change its icon through get(0).
     */
    private List<MenuItem> mStartMenuItems = new ArrayList<>();
    /**
     * The same two instances are added to both menu lists, so a change to either one shows in both
     * menus.
     */
    private MenuItem mHomeItem, mCaptureItem;

    private boolean isPause;

    /**
     * Uses startService, so the action arrives through onStartCommand and handleIntent, and the
     * service is created first if it is not running.
     */
    public static void actionStart(Context context, String action) {
        Intent intent = new Intent(context, FloatingService.class);
        intent.setAction(action);
        context.startService(intent);
    }

    /**
     * Lets an in-process client that binds to the service get the running instance directly.
     */
    public class FloatingServiceBinder extends Binder {
        public FloatingService getService() {
            return FloatingService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onBind returns this field, so it must be set here before any client binds.
        mBinder = new FloatingServiceBinder();

        // Guards against building a second ball; show() uses the same check so the manager is
        // built only once.
        if (ObjectUtils.isEmpty(mFloatBallManager)) {
            initButton();
        }

        // Registered after initButton, so handlers that use mFloatBallManager without a null check
        // do not see it unset.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering stops the bus from delivering events to a destroyed service, and the ball
        // and its menu leave the screen with it.
        EventBus.getDefault().unregister(this);
        hide();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handleIntent(intent);
        // The return value is left to the base Service.
        return super.onStartCommand(intent, flags, startId);
    }

    private void handleIntent(Intent intent) {
        // A null intent, or one without an action, does nothing.
        if (ObjectUtils.isNotEmpty(intent) && ObjectUtils.isNotEmpty(intent.getAction())) {
            String action = intent.getAction();
            switch (action) {
                case FLOAT_BALL_SHOW:
                    show();
                    break;

                case FLOAT_BALL_HIDE:
                    hide();
                    break;

                default:
                    break;
            }
        }
    }

    private void hide() {
        if (ObjectUtils.isNotEmpty(mFloatBallManager)) {
            mFloatBallManager.hide();
        }
    }

    private void show() {
        // Builds the ball on demand, so show() works even if the manager was never created.
        if (ObjectUtils.isEmpty(mFloatBallManager)) {
            initButton();
        }
        mFloatBallManager.show();
    }

    /**
     * Returns the UI to the idle state: the pause icon is restored for the next recording, the
     * start icon is reset, the ball image is reset and the timer text cleared, and the ready menu
     * is swapped in. buildMenu must follow setMenu for the new list to take effect.
     */
    private void stop() {
        MenuItem pauseOrResumeItem = mStartMenuItems.get(0);
        // 设置icon
        pauseOrResumeItem.setImageIcon(R.drawable.ic_float_record_button_pause_52dp);
        MenuItem startItem = mReadyMenuItems.get(0);
        // 设置icon
        startItem.setImageIcon(R.drawable.ic_float_record_button_start_52dp);

        if (ObjectUtils.isNotEmpty(mFloatBallManager)) {
            mFloatBallManager.setFloatBallIcon(getDrawable(R.mipmap.ic_record_button_new));
            mFloatBallManager.setFloatBallText("");
            mFloatBallManager.setMenu(mReadyMenuItems).buildMenu();
        }
    }


    private void initButton() {

        //小球按钮的基本配置
        int wh = SizeUtils.dp2px(40);                           // 直径
        // Two-thirds of the app screen height, plus 100 below, sets where the ball starts; on a
        // 1920 px screen that is 1280 + 100 = 1380.
        int offsetY = ScreenUtils.getAppScreenHeight() * 2 / 3;        // 偏移
        FloatBallCfg floatBallCfg = new FloatBallCfg(wh, getDrawable(R.mipmap.ic_record_button_new),
                FloatBallCfg.Gravity.RIGHT_TOP, offsetY + 100);
        floatBallCfg.setHideHalfLater(false);

        int menuWidth = SizeUtils.dp2px(180);
        int menuHeight = SizeUtils.dp2px(33);
        FloatMenuCfg floatMenuCfg = new FloatMenuCfg(menuWidth, menuHeight);

        mFloatBallManager = new FloatBallManager(BaseApp.getContext(), floatBallCfg, floatMenuCfg);
        // Tapping the ball only opens the menu; every action lives in the menu items.
        mFloatBallManager.setOnFloatBallClickListener(() -> mFloatBallManager.showMenu());

        // 返回主页
        mHomeItem = new MenuItem(BaseApp.getContext()) {
            @Override
            public void action(View view) {
                if (ObjectUtils.isNotEmpty(mFloatBallManager)) {
                    mFloatBallManager.closeMenu();
                    navToSplash();
                }
            }
        };
        // 截屏
        mCaptureItem = new MenuItem(BaseApp.getContext()) {
            @Override
            public void action(View view) {
                if (ObjectUtils.isNotEmpty(mFloatBallManager)) {
                    onClickScreenshot();
                }
            }
        };

        mHomeItem.setImageIcon(R.drawable.ic_float_record_button_home_52dp);
        mCaptureItem.setImageIcon(R.drawable.ic_float_screenshots_button_52dp);

        initReadyMenuItems();
        initStartMenuItems();


        if (ObjectUtils.isNotEmpty(mFloatBallManager)) {
            // The ready list is the first menu, matching a recorder that has not started.
            mFloatBallManager.setMenu(mReadyMenuItems).buildMenu();
        }

        // Whether the ball starts visible comes from the saved setting; onRecordReady reads the
        // same flag to decide whether to show the ball after a countdown.
        boolean isShow = SPManager.INSTANCE.showFloatButton();
        Log.d(TAG, "initButton: isShow: " + isShow);
        if (isShow) {
            mFloatBallManager.show();
        } else {
            mFloatBallManager.hide();
        }

        new Handler(getMainLooper()).postDelayed(() -> {
        }, 1000);
    }

    /**
     * Order is start, screenshot, home; start must stay first (see mReadyMenuItems).
     */
    private void initReadyMenuItems() {
        MenuItem startItem = new MenuItem(BaseApp.getContext()) {
            @Override
            public void action(View view) {
                onClickStart();
            }
        };
        startItem.setImageIcon(R.drawable.ic_float_record_button_start_52dp);
        mReadyMenuItems.add(startItem);

        // 添加截屏
        mReadyMenuItems.add(mCaptureItem);

        mReadyMenuItems.add(mHomeItem);
    }

    /**
     * Order is pause/resume, stop, screenshot, home; pause/resume must stay first (see
     * mStartMenuItems).
     */
    private void initStartMenuItems() {
        MenuItem pauseOrResumeItem = new MenuItem(BaseApp.getContext()) {
            @Override
            public void action(View view) {
                onClickPauseOrResume();
            }
        };
        MenuItem stopItem = new MenuItem(BaseApp.getContext()) {
            @Override
            public void action(View view) {
                onClickStop();
            }
        };
        pauseOrResumeItem.setImageIcon(R.drawable.ic_float_record_button_pause_52dp);
        stopItem.setImageIcon(R.drawable.ic_float_record_button_stop_52dp);
        mStartMenuItems.add(pauseOrResumeItem);
        mStartMenuItems.add(stopItem);

        // 添加截屏
        mStartMenuItems.add(mCaptureItem);

        mStartMenuItems.add(mHomeItem);
    }

    private void navToSplash() {
        SplashAct.actionStart(this, false);
    }

    @Subscribe
    public void onRecordReady(RecordReadyEvent event) {
        Log.d(TAG, "onRecordReady: " + event);
        onRecordReady();
    }

    @Subscribe
    public void onRecordStartEvent(RecordStartEvent event) {
        Log.d(TAG, "onRecordStartEvent: " + event);
        onRecordStart();
    }

    @Subscribe
    public void onRecordPauseEvent(RecordPauseEvent event) {
        Log.d(TAG, "onRecordPauseEvent: " + event);
        onRecordPause();
    }

    @Subscribe
    public void onRecordResumeEvent(RecordResumeEvent event) {
        Log.d(TAG, "onRecordResumeEvent: " + event);
        onRecordResume();
    }

    @Subscribe
    public void onRecordStopEvent(RecordStopEvent event) {
        Log.d(TAG, "onRecordStopEvent: " + event);
        onRecordStop();
    }

    /**
     * MAIN_ORDERED queues the update on the main thread, so ball text changes stay in posting
     * order; stop() clears the text afterwards.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onRecordTimeEvent(RecordTimeEvent event) {
        mFloatBallManager.setFloatBallText(event.getText());
    }

    @Subscribe
    public void onRecordErrorEvent(RecordErrorEvent event) {
        Log.d(TAG, "onRecordErrorEvent: " + event);
        onRecordError();
    }

    /**
     * Remote commands reuse the menu click handlers, so they follow the same state checks and
     * analytics as a tap.
     */
    @Subscribe
    public void onRcmdStartEvent(RcmdStartEvent event) {
        Log.d(TAG, "onRcmdStartEvent: " + event);
        onClickStart();
    }

    @Subscribe
    public void onRcmdStopEvent(RcmdStopEvent event) {
        Log.d(TAG, "onRcmdStopEvent: " + event);
        onClickStop();
    }

    @Subscribe
    public void onRcmdPauseEvent(RcmdPauseEvent event) {
        Log.d(TAG, "onRcmdPauseEvent: " + event);
        onClickPauseOrResume();
    }

    /**
     * Pause and resume both go to onClickPauseOrResume, which picks the command from the
     * recorder's current state, not from which event arrived.
     */
    @Subscribe
    public void onRcmdResumeEvent(RcmdResumeEvent event) {
        Log.d(TAG, "onRcmdResumeEvent: " + event);
        onClickPauseOrResume();
    }

    @Subscribe
    public void onRcmdScreenshot(RcmdScreenshotEvent event) {
        Log.d(TAG, "onRcmdScreenshot: " + event);
        onClickScreenshot();
    }

    @Override
    public void onRecordReady() {
        // Read once and captured by the listener, so a setting change during the countdown does
        // not affect whether the ball reappears.
        final boolean isShow = SPManager.INSTANCE.showFloatButton();
        String countdown = SPManager.INSTANCE.countdown();
        // A zero countdown returns early: the ball stays as it is and no countdown starts.
        if (countdown.equals(SPManager.Constants.VALUE_SETTING_CD_0)) {
            return;
        }
        // An unrecognised setting leaves countdownSecond at 0. The ball then stays visible and the
        // countdown is started with 0.
        int countdownSecond = 0;
        if (countdown.equals(SPManager.Constants.VALUE_SETTING_CD_3)) {
            countdownSecond = 3;
        } else if (countdown.equals(SPManager.Constants.VALUE_SETTING_CD_5)) {
            countdownSecond = 5;
        } else if (countdown.equals(SPManager.Constants.VALUE_SETTING_CD_10)) {
            countdownSecond = 10;
        }
        // The ball is hidden during a positive countdown; for example, with the 5-second setting
        // it hides, startCountDown(5) runs, and at the end the ball reappears only if the
        // visibility setting was on.
        if (countdownSecond > 0) {
            hide();
        }
        mFloatBallManager.startCountDown(countdownSecond, new CountDownAnimation.CountDownListener() {
            @Override
            public void onCountDownEnd(CountDownAnimation animation) {
                if (isShow) {
                    FloatingService.this.show();
                }
            }
        });
    }

    @Override
    public void onRecordStart() {
        // 正在录制中
        if (ObjectUtils.isNotEmpty(mFloatBallManager)) {
            mFloatBallManager.setFloatBallIcon(getDrawable(R.drawable.ic_float_record_bg_52dp));
            // 设置icon
            mStartMenuItems.get(0).setImageIcon(R.drawable.ic_float_record_button_pause_52dp);
            mFloatBallManager.setMenu(mStartMenuItems).buildMenu();
        }
    }

    /**
     * Only the icon changes; the started menu stays in place, since recording is still in
     * progress.
     */
    @Override
    public void onRecordPause() {
        // 设置icon
        mStartMenuItems.get(0).setImageIcon(R.drawable.ic_float_record_button_resume_52dp);
    }

    @Override
    public void onRecordResume() {
        // 设置icon
        mStartMenuItems.get(0).setImageIcon(R.drawable.ic_float_record_button_pause_52dp);
    }

    @Override
    public void onRecordStop() {
        stop();
    }

    /**
     * An error resets the UI the same way as a normal stop, so the next tap shows the ready menu.
     */
    @Override
    public void onRecordError() {
        onRecordStop();
    }

    /**
     * Closes the menu before the capture request is sent, then counts the click under the JiePing
     * key. The service is called with null for both extra arguments.
     */
    private void onClickScreenshot() {
        mFloatBallManager.closeMenu();
        RecordingService.actionStart(this, RecordingService.SCREENSHOT, null, null);
        Map<String, String> map = new HashMap<String, String>();
        map.put("JiePing", UMConstants.CLICK);
        UMUtils.getInstance(BaseApp.getContext()).funcNum(map);
    }

    private void onClickStart() {
        if (ObjectUtils.isNotEmpty(mFloatBallManager)) {
            Log.d(TAG, "action: clicked start item");
            mFloatBallManager.closeMenu();

            RecordingService.actionStart(this, RecordingService.SCREEN_RECORDING_START, null, null);
            Map<String, String> map = new HashMap<String, String>();
            map.put("KaiShiLuPing", UMConstants.CLICK);
            UMUtils.getInstance(BaseApp.getContext()).funcNum(map);
        }
    }

    private void onClickStop() {
        if (ObjectUtils.isNotEmpty(mFloatBallManager)) {
            // When the recorder is already STOPPED, this returns before closeMenu, so the menu
            // stays open and no stop command or analytics count is sent.
            if (ScreenRecorderManage.Companion.getInstance().recordStatus()
                    == ScreenRecorderManage.RecordingState.STOPPED)
                return;
            mFloatBallManager.closeMenu();
            RecordingService.actionStart(this, RecordingService.SCREEN_RECORDING_STOP, null, null);
            Map<String, String> map = new HashMap<String, String>();
            map.put("TingZhiLuPing", UMConstants.CLICK);
            UMUtils.getInstance(BaseApp.getContext()).funcNum(map);
        }
    }

    private void onClickPauseOrResume() {
        if (ObjectUtils.isNotEmpty(mFloatBallManager)) {
            mFloatBallManager.closeMenu();

            // PAUSED sends resume; any other state, stopped included, sends pause.
            if (ScreenRecorderManage.Companion.getInstance().recordStatus()
                    == ScreenRecorderManage.RecordingState.PAUSED) {
                RecordingService.actionStart(this, RecordingService.SCREEN_RECORDING_RESUME, null, null);
                Map<String, String> map = new HashMap<String, String>();
                map.put("HuiFuLuPing", UMConstants.CLICK);
                UMUtils.getInstance(BaseApp.getContext()).funcNum(map);
            } else {
                RecordingService.actionStart(this, RecordingService.SCREEN_RECORDING_PAUSE, null, null);
                Map<String, String> map = new HashMap<String, String>();
                map.put("ZanTingLuPing", UMConstants.CLICK);
                UMUtils.getInstance(BaseApp.getContext()).funcNum(map);
            }
        }
    }


    /**
     * Changes only visibility; the saved setting that initButton and onRecordReady read is not
     * touched here.
     */
    @Subscribe
    public void onEventShowFloatBall(ShowFloatBallEvent event) {
        if (event.isShow()) {
            mFloatBallManager.show();
        } else {
            mFloatBallManager.hide();
        }
    }

}
