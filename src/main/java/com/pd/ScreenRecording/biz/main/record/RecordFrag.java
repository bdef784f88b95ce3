/*
 * Drives the recording tab: six setting rows whose values are read from and written to SPManager,
 * a record button that asks the recording service to start or stop, and a timer area. Views are
 * found in initViews and filled in initData. The fragment registers on EventBus in onCreateView
 * and unregisters in onDestroyView, so the three @Subscribe handlers update the button icon and
 * time text only while the view exists. A click on the button posts RcmdStartEvent or
 * RcmdStopEvent according to RecordingService's state. onResume re-syncs the button and the two
 * overlay switches with the current recording state and overlay permission, and each setting
 * change is also reported through UMUtils.funcNum as a one-entry map.
 */
package com.pd.ScreenRecording.biz.main.record;

import android.Manifest;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.blankj.utilcode.util.PermissionUtils;
import com.blankj.utilcode.util.ServiceUtils;
import com.blankj.utilcode.util.SizeUtils;
import com.pd.ScreenRecording.R;
import com.pd.ScreenRecording.base.BaseApp;
import com.pd.ScreenRecording.base.BaseFragment;
import com.pd.ScreenRecording.biz.permission_details.PermissionDetailsAct;
import com.pd.ScreenRecording.constants.UMConstants;
import com.pd.ScreenRecording.event.record.RecordStartEvent;
import com.pd.ScreenRecording.event.record.RecordStopEvent;
import com.pd.ScreenRecording.event.record.RecordTimeEvent;
import com.pd.ScreenRecording.event.record_cmd.RcmdStartEvent;
import com.pd.ScreenRecording.event.record_cmd.RcmdStopEvent;
import com.pd.ScreenRecording.event.setting.ShowFloatBallEvent;
import com.pd.ScreenRecording.services.floating_service.FloatingService;
import com.pd.ScreenRecording.services.recording_service.RecordingService;
import com.pd.ScreenRecording.sp.SPManager;
import com.pd.ScreenRecording.util.youmeng.UMUtils;
import com.pd.ScreenRecording.widgets.dialog.DoubleChoiceDialog;
import com.pd.ScreenRecording.widgets.dialog.DoubleChoicePicDialog;
import com.pd.ScreenRecording.widgets.float_camera.FloatCamera;
import com.pd.ScreenRecording.widgets.itemviews.RecordSettingItemView;
import com.bratalia.screenrecord.library.recorder.ScreenRecorderManage;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Consumer;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class RecordFrag extends BaseFragment {
    private static final String TAG = "RecordFragment";

    public static RecordFrag newInstance() {
        return new RecordFrag();
    }

    /**
     * The six setting rows, bound to item_fr_0 through item_fr_5 in initViews; they stay null
     * until onCreateView has run.
     */
    private RecordSettingItemView mItemFloatButton;
    private RecordSettingItemView mItemOrientation;
    private RecordSettingItemView mItemResolution;
    private RecordSettingItemView mItemCanvas;
    private RecordSettingItemView mItemFrontCamera;
    private RecordSettingItemView mItemMic;

    /**
     * The record button, whose icon flips between record and stop, plus the timer container, text
     * and icon that showRecordTime shows and hides together.
     */
    private ImageView mIvRecord;
    private RelativeLayout mRlRecordTime;
    private TextView mTvRecordTime;
    private ImageView mIvRecordTime;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // mRoot is not declared here, so it is inherited from BaseFragment; the same view is
        // returned below.
        mRoot = inflater.inflate(R.layout.frag_record, container, false);

        // initViews must run before initData, because initData writes to the row fields that
        // initViews assigns.
        initViews(mRoot);
        initData();
        // Registration comes only after the views exist, since every subscriber method writes to
        // views; unregistering in onDestroyView stops events from reaching a destroyed view, and
        // without it a second register would make EventBus throw.
        EventBus.getDefault().register(this);
        return mRoot;
    }

    @Override
    public void onDestroyView() {
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Both refreshes run on every resume because the recording state and the overlay
        // permission can change while the fragment is in the background.
        updateRecordState();
        updateOverlayState();
    }

    @Override
    public void initViews(View view) {
        mItemFloatButton = view.findViewById(R.id.item_fr_0);
        mItemOrientation = view.findViewById(R.id.item_fr_1);
        mItemResolution = view.findViewById(R.id.item_fr_2);
        mItemCanvas = view.findViewById(R.id.item_fr_3);
        mItemFrontCamera = view.findViewById(R.id.item_fr_4);
        mItemMic = view.findViewById(R.id.item_fr_5);

        mIvRecord = view.findViewById(R.id.iv_fr_record);
        mRlRecordTime = view.findViewById(R.id.rl_fr_time);
        mTvRecordTime = view.findViewById(R.id.tv_fr_time);
        mIvRecordTime = view.findViewById(R.id.iv_fr_icon);

        initClicks();
    }

    @Override
    protected void initData() {
        mItemFloatButton.setIcon(R.mipmap.ic_setting_float);
        mItemOrientation.setIcon(R.mipmap.ic_setting_direction);
        mItemResolution.setIcon(R.mipmap.ic_setting_resolution);
        mItemCanvas.setIcon(R.mipmap.ic_setting_canvas);
        mItemFrontCamera.setIcon(R.mipmap.ic_setting_camera);
        mItemMic.setIcon(R.mipmap.ic_setting_mic);

        mItemFloatButton.setTitle("悬浮按钮");
        mItemOrientation.setTitle("录制方向");
        mItemResolution.setTitle("分辨率");
        mItemCanvas.setTitle("画板");
        mItemFrontCamera.setTitle("前置摄像头");
        mItemMic.setTitle("麦克风");

        mItemCanvas.setRightPlaceHolder("敬请期待");
        // Front camera starts switched off here; initSP, called just below, then applies the
        // stored value through setSelectedItem.
        mItemFrontCamera.setSwitchEnable(true, false);
        mItemFrontCamera.setRightPlaceHolder2("主播美颜敬请期待");

        // The order listed here defines positions 0, 1 and 2, which initSP uses when restoring the
        // stored label.
        mItemOrientation.setItems("自动", "横向", "竖向");
        mItemResolution.setItems("720p", "1080p", "2K");

        // 都拿存本地值
        showRecordTime(false);
        initSP();
    }

    private void initSP() {
        // 1. 悬浮按钮
        boolean showFloatBtn = SPManager.INSTANCE.showFloatButton();
        // -1 is the position passed for switch-only rows, which have no item list; the boolean
        // carries the switch state.
        mItemFloatButton.setSelectedItem(-1, showFloatBtn);
        // 4. 画板
        SPManager.INSTANCE.recordCanvas();
        // 5. 前置摄像头
        boolean camera = SPManager.INSTANCE.frontCamera();
        mItemFrontCamera.setSelectedItem(-1, camera);
        // 6. 麦克风
        boolean mic = SPManager.INSTANCE.openMic();
        mItemMic.setSelectedItem(-1, mic);

        // 2 录制方向， 3 分辨率，
        String recordOrientation = SPManager.INSTANCE.recordOrientation();
        // Defaults to the last position, so a stored label that matches no case selects index 2.
        // Example: a stored "横向" gives 1, and a stored "自动" gives 0.
        int orientationPosition = 2;
        switch (recordOrientation) {
            case "自动":
                orientationPosition = 0;
                break;
            case "横向":
                orientationPosition = 1;
                break;
            case "竖向":
                orientationPosition = 2;
                break;
        }
        mItemOrientation.setSelectedItem(orientationPosition, false);

        String recordResolution = SPManager.INSTANCE.recordResolution();
        // Same scheme as orientation: a stored "1080p" selects index 1, and any unmatched value
        // leaves index 2.
        int resolutionPosition = 2;
        switch (recordResolution) {
            case "720p":
                resolutionPosition = 0;
                break;
            case "1080p":
                resolutionPosition = 1;
                break;
            case "2K":
                resolutionPosition = 2;
                break;
        }
        mItemResolution.setSelectedItem(resolutionPosition, false);
    }

    private void initClicks() {
        mItemFloatButton.setEventListener(new RecordSettingItemView.EventListener() {
            @Override
            public void onSwitch(boolean open) {
                Log.d(TAG, "item0 onSwitch: " + open);

                // The preference is written before the overlay check, so it holds the new value
                // whatever the dialog outcome; updateOverlayState clears it on resume if overlay
                // permission is still missing.
                SPManager.INSTANCE.setShowFloatButton(open);

                if (open) {
                    // 显示
                    checkOverlay(open);
                } else {
                    // 隐藏
                    FloatingService.actionStart(getActivity(), FloatingService.FLOAT_BALL_HIDE);
                }
                // Each listener reports a single key, with UMConstants.OPEN or CLOSE for switches;
                // the map key is the name passed to UMUtils.funcNum, so renaming it changes what
                // is reported.
                Map<String, String> map = new HashMap<>();
                map.put("XuanFuAnNiu", open ? UMConstants.OPEN : UMConstants.CLOSE);
                UMUtils.getInstance(BaseApp.getContext()).funcNum(map);

            }

            @Override
            public void onItemSelected(int position) {

            }
        });

        mItemOrientation.setEventListener(new RecordSettingItemView.EventListener() {
            @Override
            public void onSwitch(boolean open) {

            }

            @Override
            public void onItemSelected(int position) {
                Log.d(TAG, "item1 onItemSelected: " + position);
                String orientation = null;
                // A position outside 0–2 leaves orientation null, and the null is stored and
                // reported as it is.
                switch (position) {
                    case 0:
                        orientation = "竖向";
                        break;
                    case 1:
                        orientation = "横向";
                        break;
                    case 2:
                        orientation = "自动";
                        break;
                }

                // Stores the label string, not the position; initSP later turns that label back
                // into a position through its own switch.
                SPManager.INSTANCE.setRecordOrientation(orientation);
                Map<String, String> map = new HashMap<>();
                map.put("LuZhiFangXiang", orientation);
                UMUtils.getInstance(BaseApp.getContext()).funcNum(map);
            }
        });

        mItemResolution.setEventListener(new RecordSettingItemView.EventListener() {
            @Override
            public void onSwitch(boolean open) {

            }

            @Override
            public void onItemSelected(int position) {
                Log.d(TAG, "item2 onItemSelected: " + position);
                String resolution = null;
                // A position outside 0–2 leaves resolution null, and the null is stored and
                // reported as it is.
                switch (position) {
                    case 0:
                        resolution = "2K";
                        break;
                    case 1:
                        resolution = "1080p";
                        break;
                    case 2:
                        resolution = "720p";
                        break;
                }
                // Like orientation, the resolution label is stored and reported as a string, and
                // initSP maps it back to a position on the next start.
                SPManager.INSTANCE.setRecordResolution(resolution);
                Map<String, String> map = new HashMap<>();
                map.put("FenBianLv", resolution);
                UMUtils.getInstance(BaseApp.getContext()).funcNum(map);
            }
        });

        mItemCanvas.setEventListener(new RecordSettingItemView.EventListener() {
            @Override
            public void onSwitch(boolean open) {
                Log.d(TAG, "item3 onSwitch: " + open);

                // Only the preference and the report change; nothing else in this fragment reacts
                // to the canvas switch.
                SPManager.INSTANCE.setRecordCanvas(open);

                Map<String, String> map = new HashMap<>();
                map.put("HuaBan", open ? UMConstants.OPEN : UMConstants.CLOSE);
                UMUtils.getInstance(BaseApp.getContext()).funcNum(map);

            }

            @Override
            public void onItemSelected(int position) {

            }
        });

        mItemFrontCamera.setEventListener(new RecordSettingItemView.EventListener() {
            @Override
            public void onSwitch(boolean open) {
                Log.d(TAG, "item4 onSwitch: " + open);
                // 开关改变

                SPManager.INSTANCE.setFrontCamera(open);

                // Turning the switch on goes through the overlay check, which shows the floating
                // camera only when overlay permission is already granted and a recording is in
                // progress; turning it off hides the camera at once.
                if (open) {
                    checkOverlayForCamera(open);
                } else {
                    FloatCamera.INSTANCE.hide();
                }

                Map<String, String> map = new HashMap<>();
                map.put("QianZhiSheXiangTou", open ? UMConstants.OPEN : UMConstants.CLOSE);
                UMUtils.getInstance(BaseApp.getContext()).funcNum(map);
            }

            @Override
            public void onItemSelected(int position) {

            }
        });

        mItemMic.setEventListener(new RecordSettingItemView.EventListener() {
            @Override
            public void onSwitch(boolean open) {
                Log.d(TAG, "item5 onSwitch: " + open);
                SPManager.INSTANCE.setOpenMic(open);
                Map<String, String> map = new HashMap<>();
                map.put("MaiKeFeng", open ? UMConstants.OPEN : UMConstants.CLOSE);
                UMUtils.getInstance(BaseApp.getContext()).funcNum(map);
            }

            @Override
            public void onItemSelected(int position) {

            }
        });

        mIvRecord.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only ACTION_UP is examined; returning true consumes the up event, so the view's
                // own click handling never runs and the click listener below stays silent, while
                // returning false lets the click through.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    return recordImageTouchRange(event.getX(), event.getY(), mIvRecord);
                }
                return false;
            }
        });

        mIvRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 先检查服务是否在运行中，若没运行则先启动服务
                if (!ServiceUtils.isServiceRunning(RecordingService.class)) {
                    // Started with null arguments only to make sure the service is running; the
                    // click then continues in the same call without waiting for the service to
                    // come up.
                    RecordingService.actionStart(getActivity(), null, null, null);
                }

                // 首先检查一波权限
                boolean storagePer = PermissionUtils.isGranted("STORAGE");
                // Only the storage and phone-state grants feed the decision below.
                boolean phonePer = PermissionUtils.isGranted(Manifest.permission.READ_PHONE_STATE);
                PermissionUtils.isGranted(Manifest.permission.RECORD_AUDIO);
                PermissionUtils.isGranted(Manifest.permission.CAMERA);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    PermissionUtils.isGrantedDrawOverlays();
                }
                boolean per = storagePer && phonePer;
                if (per) {
                    // RECORDING posts a stop request and STOPPED posts a start request; any other
                    // state, such as PAUSED, makes the click do nothing. The button icon changes
                    // only when RecordStartEvent or RecordStopEvent arrives back, not here.
                    ScreenRecorderManage.RecordingState recordStatus = RecordingService.getRecordingState();
                    Log.d(TAG, "onClick: " + recordStatus);
                    switch (recordStatus) {
                        case RECORDING:
                            // 停止录屏
                            // 发起停止录屏的请求
                            EventBus.getDefault().post(RcmdStopEvent.newInstance());
                            break;
                        case STOPPED:
                            // 启动录屏
                            // 发起开始录屏的请求 -> 取设置项
                            EventBus.getDefault().post(RcmdStartEvent.newInstance());
                            break;
                        default:
                            break;
                    }
                } else {
                    // 给一个弹窗申请权限
                    new DoubleChoiceDialog.Builder()
                            .setTitle(getResources().getString(R.string.permission_dialog_title))
                            .setContent(getResources().getString(R.string.permission_dialog_content))
                            .setPositiveEm(true)
                            .setPositiveText(getResources().getString(R.string.permission_dialog_positive))
                            .setNegativeText(getResources().getString(R.string.permission_dialog_negative))
                            .setListener(new DoubleChoiceDialog.ButtonClickListener() {
                                @Override
                                public void onClickPositive(DoubleChoiceDialog dialog) {
                                    // Sends the user to the permission details screen instead of
                                    // requesting the permissions from this fragment.
                                    PermissionDetailsAct.actionStart(getActivity());
                                    dialog.dismiss();
                                }

                                @Override
                                public void onClickNegative(DoubleChoiceDialog dialog) {
                                    dialog.dismiss();
                                }
                            })
                            .build()
                            .show(getActivity().getSupportFragmentManager(), "permissions");

                }
            }
        });
    }

    /**
     * Builds an inner rectangle inset 128dp from the view's left and right edges, starting 82dp
     * from the top and ending 88dp above the bottom, and returns true when the touch lies outside
     * it, which swallows the tap. Example at 3 px per dp with left 0, right 1080 and height 900:
     * vl 384, vr 696, vt 246, vb 636, so an up at (500, 400) returns false and clicks, while one
     * at (100, 400) returns true and is ignored.
     */
    private boolean recordImageTouchRange(float curX, float curY, ImageView view) {
        float vl = (float) view.getLeft() + SizeUtils.dp2px(128);
        float vr = (float) view.getRight() - SizeUtils.dp2px(128);
        float vt = SizeUtils.dp2px(82);
        float vb = (float) view.getHeight() - SizeUtils.dp2px(88);
        Log.d(TAG, "recordImageTouchRange: x " + curX + " y " + curY + " vl: " + vl + " vr: " + vr + " vt: " + vt + " vb: " + vb);
        // 在范围内
        return !(curX >= vl && curX <= vr && curY >= vt && curY <= vb);
    }

    /**
     * PAUSED counts as active, so a paused recording still shows the stop icon and the timer.
     */
    private void updateRecordState() {
        ScreenRecorderManage.RecordingState recordStatus = RecordingService.getRecordingState();
        if (recordStatus == ScreenRecorderManage.RecordingState.RECORDING
                || recordStatus == ScreenRecorderManage.RecordingState.PAUSED) {
            mIvRecord.setImageResource(R.mipmap.ic_main_stop_btn);
            showRecordTime(true);
        } else {
            mIvRecord.setImageResource(R.mipmap.ic_main_record_btn);
            showRecordTime(false);
        }
    }

    private void updateOverlayState() {
        // 悬浮按钮状态、前置摄像头状态
        boolean showFloat = SPManager.INSTANCE.showFloatButton();
        boolean showFrontCamera = SPManager.INSTANCE.frontCamera();
        boolean hasDrawOverlay = true;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            hasDrawOverlay = true;
        } else {
            hasDrawOverlay = PermissionUtils.isGrantedDrawOverlays();
        }

        // With permission, switches are turned on for stored true values and never turned off
        // here; without it, both preferences are cleared and both switches shown off, so a revoked
        // permission resets the stored choices.
        if (hasDrawOverlay) {
            if (showFloat) mItemFloatButton.setSwitchEnable(true, true);
            if (showFrontCamera) mItemFrontCamera.setSwitchEnable(true, true);
        } else {
            SPManager.INSTANCE.setFrontCamera(false);
            SPManager.INSTANCE.setShowFloatButton(false);
            mItemFloatButton.setSwitchEnable(true, false);
            mItemFrontCamera.setSwitchEnable(true, false);
        }
    }

    /**
     * Shows the float ball once overlay drawing is allowed: directly when already granted or below
     * API 23, otherwise after the user accepts the dialog and the system grants the request. A
     * denial in the system prompt only logs and leaves the switch as it is, while declining the
     * dialog turns the switch back off.
     */
    private void checkOverlay(boolean open) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean granted = PermissionUtils.isGrantedDrawOverlays();
            if (!granted) {
                new DoubleChoicePicDialog.Builder()
                        .setTitle(getResources().getString(R.string.permission_dialog_pic_title))
                        .setContent(getResources().getString(R.string.permission_dialog_pic_content))
                        .setPositiveEm(true)
                        .setPositiveText(getResources().getString(R.string.permission_dialog_positive))
                        .setNegativeText(getResources().getString(R.string.permission_dialog_negative))
                        .setListener(new DoubleChoicePicDialog.ButtonClickListener() {
                            @Override
                            public void onClickPositive(DoubleChoicePicDialog dialog) {
                                // 赶快申请一波
                                PermissionUtils.requestDrawOverlays(new PermissionUtils.SimpleCallback() {
                                    @Override
                                    public void onGranted() {
                                        Log.d(TAG, "overlay onGranted: ");
                                        sendShowFloatBallEvent(open);
                                    }

                                    @Override
                                    public void onDenied() {
                                        Log.d(TAG, "overlay onDenied: ");
                                    }
                                });
                                // The dialog is dismissed right after the request is launched; the
                                // grant callback fires later, independent of the dialog.
                                dialog.dismiss();
                            }

                            @Override
                            public void onClickNegative(DoubleChoicePicDialog dialog) {
                                // 不开，状态回退
                                mItemFloatButton.setSwitchEnable(true, false);
                                dialog.dismiss();
                            }
                        })
                        .build()
                        .show(getActivity().getSupportFragmentManager(), "overlay");
            } else {
                sendShowFloatBallEvent(open);
            }
        } else {
            // Below API 23 overlays need no grant.
            sendShowFloatBallEvent(open);
        }
    }


    /**
     * Unlike checkOverlay, a grant from the system prompt here only logs; the floating camera
     * appears only on the branch where permission was already granted and the recorder reports
     * RECORDING.
     */
    private void checkOverlayForCamera(boolean open) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean granted = PermissionUtils.isGrantedDrawOverlays();
            if (!granted) {
                new DoubleChoicePicDialog.Builder()
                        .setTitle(getResources().getString(R.string.permission_dialog_pic_title))
                        .setContent(getResources().getString(R.string.permission_dialog_pic_content))
                        .setPositiveEm(true)
                        .setPositiveText(getResources().getString(R.string.permission_dialog_positive))
                        .setNegativeText(getResources().getString(R.string.permission_dialog_negative))
                        .setListener(new DoubleChoicePicDialog.ButtonClickListener() {
                            @Override
                            public void onClickPositive(DoubleChoicePicDialog dialog) {
                                // 赶快申请一波
                                PermissionUtils.requestDrawOverlays(new PermissionUtils.SimpleCallback() {
                                    @Override
                                    public void onGranted() {
                                        Log.d(TAG, "overlay onGranted: ");
                                    }

                                    @Override
                                    public void onDenied() {
                                        Log.d(TAG, "overlay onDenied: ");
                                    }
                                });
                                dialog.dismiss();
                            }

                            @Override
                            public void onClickNegative(DoubleChoicePicDialog dialog) {
                                // 不开，状态回退
                                mItemFrontCamera.setSwitchEnable(true, false);
                                dialog.dismiss();
                            }
                        })
                        .build()
                        .show(getActivity().getSupportFragmentManager(), "overlay");
            } else {
                ScreenRecorderManage mgr = ScreenRecorderManage.Companion.getInstance();
                ScreenRecorderManage.RecordingState state = mgr.recordStatus();
                // Outside an active recording nothing is shown, while the switch and the stored
                // preference both stay on.
                if (state != ScreenRecorderManage.RecordingState.RECORDING) {
                    return;
                }

                // 显示浮窗
                FloatCamera.INSTANCE.init(getActivity());
                FloatCamera.INSTANCE.show();
            }
        }
    }

    /**
     * Makes sure FloatingService is running, then posts ShowFloatBallEvent on the main thread
     * after 100 ms. doOnSubscribe runs at subscription, so the service start is requested before
     * the timer begins and the event follows it by at least the delay.
     */
    private void sendShowFloatBallEvent(boolean show) {
        Observable.timer(100, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(new Consumer<Disposable>() {
                    @Override
                    public void accept(Disposable disposable) throws Throwable {
                        // The service is started with the hide action, leaving the ball's
                        // visibility to the event posted after the delay.
                        if (!ServiceUtils.isServiceRunning(FloatingService.class)) {
                            // 若服务没运行则启动
                            FloatingService.actionStart(getActivity(), FloatingService.FLOAT_BALL_HIDE);
                        }
                    }
                }).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Long>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(Long aLong) {
                        // 发送事件，通知悬浮球显示或隐藏
                        EventBus.getDefault().post(ShowFloatBallEvent.newInstance(show));
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * The container, text and icon always change visibility together.
     */
    private void showRecordTime(boolean show) {
        if (show) {
            mRlRecordTime.setVisibility(View.VISIBLE);
            mTvRecordTime.setVisibility(View.VISIBLE);
            mIvRecordTime.setVisibility(View.VISIBLE);
        } else {
            mIvRecordTime.setVisibility(View.GONE);
            mRlRecordTime.setVisibility(View.GONE);
            mTvRecordTime.setVisibility(View.GONE);
        }
    }

    /**
     * Reacts to RecordStartEvent rather than to the click, so the icon reflects an actual start;
     * ThreadMode.MAIN lets the views be touched whatever thread posted the event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventRecordStart(RecordStartEvent event) {
        Log.d(TAG, "onEventRecordStart: ");
        showRecordTime(true);
        mIvRecord.setImageResource(R.mipmap.ic_main_stop_btn);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventRecordStop(RecordStopEvent event) {
        Log.d(TAG, "onEventRecordStop: ");
        showRecordTime(false);
        mIvRecord.setImageResource(R.mipmap.ic_main_record_btn);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventRecordTime(RecordTimeEvent event) {
        // Only sets the text; visibility is handled by the start and stop handlers and by
        // updateRecordState.
        mTvRecordTime.setText(event.getText());

    }
}
