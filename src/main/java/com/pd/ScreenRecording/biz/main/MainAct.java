/*
 * Shows the app's main screen: a ViewPager2 with swiping turned off holds the record page and the
 * video list page, and two tab images switch between them. On creation it requests the core
 * permission set. Whether that is granted or denied, it then starts the floating-ball service
 * according to the saved preference, starts RecordingService if it is not running, and asks once
 * for fine location. BaseApp.initLifeCycle runs at the end of every location path. A full grant
 * also checks the MIUI background pop-up permission. onNewIntent changes tabs by index, and the
 * overlay-settings result is rechecked one second after returning.
 */
package com.pd.ScreenRecording.biz.main;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.blankj.utilcode.util.ObjectUtils;
import com.blankj.utilcode.util.PermissionUtils;
import com.blankj.utilcode.util.RomUtils;
import com.blankj.utilcode.util.ServiceUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.pd.ScreenRecording.R;
import com.pd.ScreenRecording.base.BaseActivity;
import com.pd.ScreenRecording.base.BaseApp;
import com.pd.ScreenRecording.biz.main.list.VideoListFrag;
import com.pd.ScreenRecording.biz.main.record.RecordFrag;
import com.pd.ScreenRecording.biz.settings.SettingAct;
import com.pd.ScreenRecording.constants.UMConstants;
import com.pd.ScreenRecording.services.fetch_ad_service.FetchAdService;
import com.pd.ScreenRecording.services.floating_service.FloatingService;
import com.pd.ScreenRecording.services.recording_service.RecordingService;
import com.pd.ScreenRecording.sp.SPManager;
import com.pd.ScreenRecording.util.permission.DevicesUtils_MIUI;
import com.pd.ScreenRecording.util.youmeng.UMUtils;
import com.pd.ScreenRecording.widgets.dialog.DoubleChoiceDialog;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainAct extends BaseActivity {

    private static final String KEY_PAGER_INDEX = "key_pager_index";
    private static final String TAG = "MainActivity";

    /**
     * Request code for the overlay-settings screen, matched in onActivityResult.
     */
    private static final int WINDOW_PERMISSION_REQUEST_CODE = 101;

    private VPAdapter mAdapter;
    private ViewPager2 mViewPager;
    /**
     * Kept in a field so a later check that finds the permission granted can dismiss a dialog
     * shown earlier.
     */
    private DoubleChoiceDialog mBackstageDialog;

    private ImageView mIvConfig;
    private ImageView mIvTab0;
    private ImageView mIvTab1;

    /**
     * The intent gets no NEW_TASK flag, so callers need an Activity context. pagerIndex is read in
     * onNewIntent, where only 0 and 1 switch tabs.
     */
    public static void actionStart(Context context, int pagerIndex) {
        Intent intent = new Intent(context, MainAct.class);
        intent.putExtra(KEY_PAGER_INDEX, pagerIndex);
        context.startActivity(intent);

        Map<String, String> map = new HashMap<>();
        map.put("ShouYe", UMConstants.ENTER);
        UMUtils.getInstance(context).pagesNum(map);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.act_main;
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
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        int initPosition = intent.getIntExtra(KEY_PAGER_INDEX, 0);
        // The tab click handlers are reused so the pager position, tab icons and analytics event
        // stay in step. Any index other than 0 or 1 changes nothing.
        if (initPosition == 0) {
            mIvTab0.performClick();
        } else if (initPosition == 1) {
            mIvTab1.performClick();
        }
    }

    @Override
    protected void initViews() {
        mIvConfig = findViewById(R.id.iv_am_config);
        mViewPager = findViewById(R.id.vp_am);
        mIvTab0 = findViewById(R.id.iv_am_tab0);
        mIvTab1 = findViewById(R.id.iv_am_tab1);
        initClicks();
    }

    @Override
    protected void initData() {
        mAdapter = new VPAdapter(this);
        mViewPager.setAdapter(mAdapter);
        // With swiping off, pages change only through the tab clicks, which are the only code that
        // updates the tab icons.
        mViewPager.setUserInputEnabled(false);
        mViewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels);
                Log.d(TAG, "onPageScrolled: ");
            }

            @Override
            public void onPageSelected(int position) {
                Log.d(TAG, "onPageSelected: ");
                super.onPageSelected(position);
            }
        });

        // request() returns before the user answers, so the ad service starts without waiting for
        // the permission result.
        initPermissions();
        FetchAdService.actionStart(this);
    }

    private void initPermissions() {
        PermissionUtils.permission("STORAGE",
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.RECORD_AUDIO,//录音权限
                Manifest.permission.CAMERA//摄像头权限
        ).callback(new PermissionUtils.FullCallback() {
            @Override
            public void onGranted(List<String> granted) {
                Log.d(TAG, "onGranted: " + granted);
                // Only the granted path runs the MIUI background pop-up check. Otherwise both
                // branches start the same services and then the optional request.
                checkMIUIBackstagePop();
                startFloatingBallService();
                startRecordingService();
                initOptionalPermissions();
            }

            @Override
            public void onDenied(List<String> deniedForever, List<String> denied) {
                Log.d(TAG, "onDenied: " + denied + " " + deniedForever);
                startFloatingBallService();
                startRecordingService();
                initOptionalPermissions();
            }
        }).request();
    }

    /**
     * 初始化一些可选权限
     */
    private void initOptionalPermissions() {
        // After one denial the stored flag skips the location request on every later launch.
        // initLifeCycle still runs here, so each path ends with it exactly once.
        if (SPManager.INSTANCE.getLocationPermissionDenied()) {
            BaseApp.initLifeCycle();
            return;
        }
        PermissionUtils.permission(Manifest.permission.ACCESS_FINE_LOCATION)
                .callback(new PermissionUtils.FullCallback() {
                    @Override
                    public void onGranted(List<String> granted) {
                        Log.d(TAG, "onGranted: " + granted);
                        BaseApp.initLifeCycle();
                    }

                    @Override
                    public void onDenied(List<String> deniedForever, List<String> denied) {
                        Log.d(TAG, "onDenied: " + denied + " " + deniedForever);
                        // Saved before initLifeCycle so that the next launch takes the
                        // early-return path above.
                        SPManager.INSTANCE.setLocationPermissionDenied(true);
                        BaseApp.initLifeCycle();
                    }
                }).request();
    }

    private void initClicks() {
        mIvConfig.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SettingAct.actionStart(MainAct.this);
            }
        });
        mIvTab0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The early return stops the page-enter event from being logged again and the
                // icons from being reset when this tab is already showing.
                if (mViewPager.getCurrentItem() == 0) {
                    return;
                }
                // Passing false jumps straight to the page with no scroll animation.
                mViewPager.setCurrentItem(0, false);
                mIvTab0.setImageResource(R.mipmap.ic_tab_record_selected);
                mIvTab1.setImageResource(R.mipmap.ic_tab_list_unselected);

                Map<String, String> map = new HashMap<>();
                map.put("LuZhiYe", UMConstants.ENTER);
                UMUtils.getInstance(BaseApp.getContext()).pagesNum(map);
            }
        });
        mIvTab1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mViewPager.getCurrentItem() == 1) {
                    return;
                }
                mViewPager.setCurrentItem(1, false);
                mIvTab0.setImageResource(R.mipmap.ic_tab_record_unselected);
                mIvTab1.setImageResource(R.mipmap.ic_tab_list_selected);

                Map<String, String> map = new HashMap<>();
                map.put("ShiPinLieBiaoYe", UMConstants.ENTER);
                UMUtils.getInstance(BaseApp.getContext()).pagesNum(map);
            }
        });
    }

    /**
     * 悬浮窗权限
     */
    private void requestWindowPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Opens the overlay settings screen only on M or later, and not on vivo below Q or
            // Xiaomi on R or later; those cases only log.
            if (RomUtils.isVivo() && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                Log.d(TAG, "requestWindowPermission: vivo: spe");
            } else if (RomUtils.isXiaomi() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Log.d(TAG, "requestWindowPermission: miui 11 spe");
            } else {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName()));//自己包权限
                startActivityForResult(intent, WINDOW_PERMISSION_REQUEST_CODE);
            }
        } else {
            Log.d(TAG, "requestWindowPermission: 6.0-");
        }
    }

    /**
     * 悬浮窗权限
     */
    private boolean checkWindowPermission() {
        // Every branch below M returns true, so overlay drawing is treated as allowed on those
        // versions whatever the ROM.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            if (RomUtils.isXiaomi()) {
                return true;
            } else if (RomUtils.isHuawei()) {
                return true;
            } else if (RomUtils.isOppo()) {
                return true;
            } else if (RomUtils.isVivo()) {
                return true;
            } else {
                return true;
            }
        } else {
            return checkSysWindowPermission();
        }
    }

    private boolean checkSysWindowPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean flag = false;
            try {
                Class cls = Settings.class;
                // Settings.canDrawOverlays(Context) is looked up by reflection and invoked as a
                // static method with this activity. Any exception leaves flag false, which reports
                // no permission.
                Method method = cls.getDeclaredMethod("canDrawOverlays", Context.class);
                flag = (boolean) method.invoke(null, this);
            } catch (Exception e) {
            }
            return flag;
        } else {
            return true;
        }
    }

    private void startFloatingBallService() {
        // The service is started in both cases; the saved preference only picks the show or hide
        // command.
        boolean show = SPManager.INSTANCE.showFloatButton();
        Log.d(TAG, "startFloatingBallService: " + show);
        FloatingService.actionStart(this, show ? FloatingService.FLOAT_BALL_SHOW : FloatingService.FLOAT_BALL_HIDE);
    }

    private void startRecordingService() {
        // The empty start with null arguments is sent only when the service is not already
        // running, so a running service never receives it.
        if (!ServiceUtils.isServiceRunning(RecordingService.class)) {
            RecordingService.actionStart(this, null, null, null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult: ");
        switch (requestCode) {
            case WINDOW_PERMISSION_REQUEST_CODE:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // The overlay permission is rechecked 1000 ms after returning, on a Handler
                    // bound to the current thread's Looper.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            boolean hasSysPermission = checkWindowPermission();
                            // vivo below Q counts as success without the check. Both outcomes
                            // start the floating-ball service, and a failure only adds the toast.
                            if (hasSysPermission || (RomUtils.isVivo() && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)) {
                                startFloatingBallService();
                            } else {
                                ToastUtils.showShort("获取悬浮窗权限失败!");
                                startFloatingBallService();
                            }
                            // The MIUI check also runs after the overlay result, so a dialog from
                            // the first check can be dismissed or shown again.
                            checkMIUIBackstagePop();
                        }
                    }, 1000);
                } else {
                    startFloatingBallService();
                }
                break;
        }
    }

    /**
     * 检查miui的后台弹出界面权限
     */
    private void checkMIUIBackstagePop() {
        Log.d(TAG, "checkMIUIBackstagePop: ");
        // Every ROM other than Xiaomi leaves here without any dialog.
        if (!RomUtils.isXiaomi()) {
            return;
        }
        // The fully qualified name is needed because the simple name PermissionUtils already
        // refers to the imported utility class.
        if (com.pd.ScreenRecording.util.permission.PermissionUtils.checkBackstagePop(this)) {
            // isNotEmpty guards against the field still being null when no dialog has been built
            // yet.
            if (ObjectUtils.isNotEmpty(mBackstageDialog)) {
                mBackstageDialog.dismiss();
            }
        } else {
            // Each failed check builds a new dialog and overwrites the field, so only the latest
            // dialog can be dismissed from here.
            mBackstageDialog = new DoubleChoiceDialog.Builder()
                    .setTitle("重要提示")
                    .setContent(getResources().getString(R.string.miui_backstage_pop_notice))
                    .setPositiveEm(true)
                    .setPositiveText("确定")
                    .setNegativeText("取消")
                    .setListener(new DoubleChoiceDialog.ButtonClickListener() {
                        @Override
                        public void onClickPositive(DoubleChoiceDialog dialog) {
                            // Opens the MIUI permission screen first and then closes the dialog.
                            // The user has to return for the next check to see the change.
                            DevicesUtils_MIUI.openMiuiPermissionsActivity(MainAct.this);
                            dialog.dismiss();
                        }

                        @Override
                        public void onClickNegative(DoubleChoiceDialog dialog) {
                            dialog.dismiss();
                        }
                    }).build();
            mBackstageDialog.show(getSupportFragmentManager(), "miuibackstage");
        }
    }

    /**
     * Each adapter, so each activity instance, fills its own fragment list, so a recreated activity
     * never gets the fragments of the destroyed one.
     * Position 0 is the record page and 1 the list page, matching tab 0 and tab 1.
     */
    private static class VPAdapter extends FragmentStateAdapter {

        /**
         * Filled by the instance initializer before the constructor body runs, so the list is
         * complete before the adapter is attached.
         */
        private List<Fragment> fragmentList = new ArrayList<>();

        {
            fragmentList.add(RecordFrag.newInstance());
            fragmentList.add(VideoListFrag.newInstance());
        }

        public VPAdapter(FragmentActivity activity) {
            super(activity);
        }

        @Override
        public Fragment createFragment(int position) {
            // Returns a fragment built in advance instead of creating one. Positions outside 0 to
            // 1 throw IndexOutOfBoundsException.
            return fragmentList.get(position);
        }

        @Override
        public int getItemCount() {
            // The count is always 2 because the list is filled only in the initializer.
            return fragmentList.size();
        }
    }
}
