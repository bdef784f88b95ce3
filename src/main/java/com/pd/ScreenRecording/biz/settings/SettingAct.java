/*
 * Builds the settings screen, and rebuilds it on every resume. Each pass sets default labels on
 * every row, then replaces the frame rate, max record time and countdown texts with the values
 * saved in SPManager. It also checks the required permissions to choose the permission row's icon
 * and shows free external storage in whole gigabytes. Tapping the frame or countdown rows opens an
 * XPopup list; the chosen text is saved to SPManager, shown on the row and sent to UMUtils as an
 * analytics event. The other rows and the policy links hand off to WebAct, PermissionDetailsAct or
 * the app-store listing.
 */
package com.pd.ScreenRecording.biz.settings;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.PermissionUtils;
import com.blankj.utilcode.util.RomUtils;
import com.blankj.utilcode.util.SDCardUtils;
import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.interfaces.OnSelectListener;
import com.pd.ScreenRecording.R;
import com.pd.ScreenRecording.base.BaseActivity;
import com.pd.ScreenRecording.base.BaseApp;
import com.pd.ScreenRecording.biz.permission_details.PermissionDetailsAct;
import com.pd.ScreenRecording.biz.web.WebAct;
import com.pd.ScreenRecording.constants.UMConstants;
import com.pd.ScreenRecording.sp.SPManager;
import com.pd.ScreenRecording.util.youmeng.UMUtils;
import com.pd.ScreenRecording.widgets.dialog.DoubleChoicePicDialog;
import com.pd.ScreenRecording.widgets.itemviews.SettingItemView;

import java.util.HashMap;
import java.util.Map;

public class SettingAct extends BaseActivity {

    private static final String TAG = "SettingAct";

    private SettingItemView mSivPermission;
    private SettingItemView mSivFrame;
    private SettingItemView mSivMaxTime;
    private SettingItemView mSivCountDown;
    private SettingItemView mSivScreenOff;
    private SettingItemView mSivShake;
    private SettingItemView mSivStorageLocation;
    private SettingItemView mSivStorage;
    private RelativeLayout mRlFeedback;
    private RelativeLayout mRlAppraise;
    private RelativeLayout mRlAbout;
    private TextView mTvPolicy;
    private TextView mTvAppVersion;
    private ImageView mIvBack;
    private TextView mTvVersion;

    public SettingAct() {
    }


    /**
     * Starts the activity from the given context, then reports a page-enter event keyed "SheZhiYe"
     * through UMUtils. The event is sent after startActivity returns, on every call.
     */
    public static void actionStart(Context context) {
        Intent intent = new Intent(context, SettingAct.class);
        context.startActivity(intent);
        Map<String, String> map = new HashMap<>();
        map.put("SheZhiYe", UMConstants.ENTER);
        UMUtils.getInstance(context).pagesNum(map);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.act_settings;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // onCreate only binds views; the data is filled in onResume, which runs after this and
        // again each time the screen comes back to the front.
        super.onCreate(savedInstanceState);

        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Running initData on every resume refreshes the permission icon, free space and saved
        // values after the user returns from PermissionDetailsAct or the system overlay screen.
        // The click listeners and the policy text are also set again, replacing the earlier ones
        // rather than adding to them.
        initData();
    }

    @Override
    protected void initViews() {
        // All lookups must finish before initData runs, because it dereferences every field;
        // onCreate guarantees this, since onResume always follows it.
        mSivPermission = findViewById(R.id.siv_as_permission);
        mSivFrame = findViewById(R.id.siv_as_frame);
        mSivMaxTime = findViewById(R.id.siv_as_max_time);
        mSivCountDown = findViewById(R.id.siv_as_countdown);
        mSivScreenOff = findViewById(R.id.siv_as_screenoff);
        mSivShake = findViewById(R.id.siv_as_shake);
        mSivStorageLocation = findViewById(R.id.siv_as_location);
        mSivStorage = findViewById(R.id.siv_as_storage);
        mRlFeedback = findViewById(R.id.rl_as_feedback);
        mRlAppraise = findViewById(R.id.rl_as_appraise);
        mRlAbout = findViewById(R.id.rl_as_about);
        mTvPolicy = findViewById(R.id.tv_as_policy2);
        // mTvAppVersion and mTvVersion are bound to the same view id, so both refer to one
        // TextView; only mTvVersion is written by initData.
        mTvAppVersion = findViewById(R.id.tv_as_app_version);
        mIvBack = findViewById(R.id.iv_as_back);
        mTvVersion = findViewById(R.id.tv_as_app_version);

    }

    @Override
    protected void initData() {
        Log.d(TAG, "initData: ");
        mTvVersion.setText("v" + AppUtils.getAppVersionName());


        // 1. 必要权限检测
        mSivPermission.setTitle("必要权限检测");
        // The values set in this block are defaults, and several are overwritten later in this
        // method: checkPermissions replaces the permission icon, initSP replaces the frame,
        // max-time and countdown texts, and the free-space figure at the end replaces the storage
        // text.
        mSivPermission.showSwitch(false);
        mSivPermission.setRightTextMore("");
        mSivPermission.showPermissionIcon(true, true);
        mSivPermission.showMoreIcon(true);
        mSivPermission.showTopDivider(true);
        // 2. 帧数配置
        mSivFrame.setTitle("帧数配置");
        mSivFrame.showSwitch(false);
        mSivFrame.showMoreIcon(true);
        mSivFrame.setRightTextMore("24帧");
        mSivFrame.showPermissionIcon(false, false);
        mSivFrame.showMoreIcon(true);
        mSivFrame.showTopDivider(true);
        // 3. 最长录制时长
        mSivMaxTime.setTitle("最长录制时间");
        mSivMaxTime.showSwitch(false);
        mSivMaxTime.showMoreIcon(true);
        mSivMaxTime.setRightTextMore("不限制");
        mSivMaxTime.showTopDivider(true);
        // The max-time row is configured and then hidden by passing its own layout params to
        // hideLayout. The screen-off row below is hidden the same way, yet initSP still writes a
        // value into the max-time row.
        mSivMaxTime.hideLayout((RelativeLayout.LayoutParams) mSivMaxTime.getLayoutParams());

        // 4. 倒计时配置
        mSivCountDown.setTitle("倒计时配置");
        mSivCountDown.setRightTextMore("关闭");
        mSivCountDown.showMoreIcon(true);
        mSivCountDown.showTopDivider(true);
        mSivCountDown.showBottomDivider(true);


        // 5. 息屏后继续录制
        mSivScreenOff.setTitle("息屏后继续录制");
        mSivScreenOff.showTopDivider(true);
        mSivScreenOff.setRightText("敬请期待");
        mSivScreenOff.hideLayout((RelativeLayout.LayoutParams) mSivScreenOff.getLayoutParams());

        // 6. 摇晃结束录屏
        mSivShake.setTitle("摇一摇结束录屏");
        mSivShake.showTopDivider(true);
        mSivShake.setRightText("敬请期待");

        // 7. 存储位置
        mSivStorageLocation.setTitle("存储位置");
        mSivStorageLocation.setRightText("系统相册");
        mSivStorageLocation.showMoreIcon(false);
        mSivStorageLocation.showTopDivider(true);
        // 8. 可用空间
        mSivStorage.setTitle("可用空间");
        mSivStorage.setRightText("");
        mSivStorage.showMoreIcon(false);
        mSivStorage.showTopDivider(true);
        mSivStorage.showBottomDivider(true);


        // This order matters: initSP runs after the defaults above so that the saved strings win.
        // checkPermissions likewise runs after the icon default was set.
        initSpan();
        initClicks();
        initSP();

        checkPermissions();


        // The free size is treated as bytes and divided by 1024 three times with integer division,
        // so the figure truncates. For example, 6,334,000,000 bytes is about 5.9 GiB and shows as
        // "5G"; anything under 1 GiB shows as "0G".
        long size = SDCardUtils.getExternalAvailableSize();
        long gb = size / 1024 / 1024 / 1024;
        mSivStorage.setRightText(gb + "G");
    }

    /**
     * Combines five checks into one flag: storage, phone state, audio, camera and overlay must all
     * be granted to get showPermissionIcon(true, true). Any single missing grant gives
     * showPermissionIcon(true, false).
     */
    private void checkPermissions() {
        boolean storage = PermissionUtils.isGranted("STORAGE");
        boolean state = PermissionUtils.isGranted(Manifest.permission.READ_PHONE_STATE);
        boolean audio = PermissionUtils.isGranted(Manifest.permission.RECORD_AUDIO);
        boolean camera = PermissionUtils.isGranted(Manifest.permission.CAMERA);
        boolean overlay = true;
        // The overlay grant is queried only on API 23 and above; on older versions it stays true,
        // so it cannot block the combined result.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            overlay = PermissionUtils.isGrantedDrawOverlays();
        }

        boolean all = storage && state && audio && camera && overlay;

        if (all) {
            // 必要权限已全部开启
            mSivPermission.showPermissionIcon(true, true);
        } else {
            // 存在未开启的必要权限
            mSivPermission.showPermissionIcon(true, false);
        }
    }

    /**
     * Copies the three saved strings straight into their rows. Whatever list text was stored at
     * selection time, including any suffix on an entry, is shown unchanged.
     */
    private void initSP() {
        String frameSetting = SPManager.INSTANCE.frameSetting();
        mSivFrame.setRightTextMore(frameSetting);

        String maxRecordTime = SPManager.INSTANCE.maxRecordTime();
        mSivMaxTime.setRightTextMore(maxRecordTime);

        String countdown = SPManager.INSTANCE.countdown();
        mSivCountDown.setRightTextMore(countdown);

    }

    /**
     * Wires every clickable item. Because this runs from initData on each resume, each
     * setOnClickListener replaces the listener set on the previous pass.
     */
    private void initClicks() {
        mIvBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mRlFeedback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens WebAct with a page title and the feedback page address.
                WebAct.actionStart(SettingAct.this, "建议反馈", "https://feedback.example/products/1");
            }
        });

        mRlAppraise.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navToMarketRate(SettingAct.this);
            }
        });


        mRlAbout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WebAct.actionStart(SettingAct.this, "关于我们", "https://docs.example/l/about");
            }
        });

        mSivFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text of the chosen entry is saved and displayed, not its position. Renaming
                // an entry here changes what later picks store, while strings already saved stay
                // as they were.
                String[] datas = {
                        "60fps",
                        "50fps",
                        "40fps",
                        "30fps推荐",
                        "25fps",
                        "20fps"
                };
                new XPopup.Builder(SettingAct.this)
                        .asCenterList("帧数配置", datas,
                                new OnSelectListener() {
                                    @Override
                                    public void onSelect(int position, String text) {
                                        Log.d(TAG, "onSelect: pos: " + position + " text: " + text);
                                        SPManager.INSTANCE.setFrameSetting(text);
                                        mSivFrame.setRightTextMore(text);
                                        Map<String, String> map = new HashMap<>();
                                        // The event carries the chosen text under "ZhenShuPeiZhi"
                                        // and is sent after the value has been saved and shown.
                                        map.put("ZhenShuPeiZhi", text);
                                        UMUtils.getInstance(BaseApp.getContext()).funcNum(map);
                                    }

                                })
                        .show();
            }
        });

        mSivCountDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Position 0 is the entry that turns the countdown off; the listener below relies
                // on that index to skip the overlay check.
                String[] datas = {
                        "关闭",
                        "3秒",
                        "5秒",
                        "10秒",
                };
                new XPopup.Builder(SettingAct.this)
                        .asCenterList("倒计时配置", datas,
                                new OnSelectListener() {
                                    @Override
                                    public void onSelect(int position, String text) {
                                        Log.d(TAG, "onSelect: pos: " + position + " text: " + text);

                                        // 开启倒计时需要悬浮窗权限
                                        boolean grantedDrawOverlays = PermissionUtils.isGrantedDrawOverlays();
                                        // Any countdown other than position 0 needs the
                                        // draw-over-apps grant. Without it the dialog is shown and
                                        // the choice is not saved, so the user must pick again
                                        // after granting. Position 0 is always saved, with or
                                        // without the grant.
                                        if (!grantedDrawOverlays && position != 0) {
                                            final DoubleChoicePicDialog build = new DoubleChoicePicDialog.Builder()
                                                    .setTitle(getResources().getString(R.string.permission_dialog_pic_title))
                                                    .setContent(getResources().getString(R.string.permission_dialog_pic_content))
                                                    .setPositiveEm(true)
                                                    .setPositiveText(getResources().getString(R.string.permission_dialog_positive))
                                                    .setNegativeText(getResources().getString(R.string.permission_dialog_negative))
                                                    .setListener(new DoubleChoicePicDialog.ButtonClickListener() {
                                                        @Override
                                                        public void onClickPositive(DoubleChoicePicDialog dialog) {
                                                            // The request callbacks only log. The grant is read
                                                            // again the next time a countdown is picked, and
                                                            // onResume refreshes the permission row when the
                                                            // user returns.
                                                            PermissionUtils.requestDrawOverlays(new PermissionUtils.SimpleCallback() {
                                                                @Override
                                                                public void onGranted() {
                                                                    Log.d(TAG, "onGranted: ");
                                                                }

                                                                @Override
                                                                public void onDenied() {
                                                                    Log.d(TAG, "onDenied: ");
                                                                }
                                                            });

                                                            // The dialog is dismissed right after the request
                                                            // starts, without waiting for its callback.
                                                            dialog.dismiss();
                                                        }

                                                        @Override
                                                        public void onClickNegative(DoubleChoicePicDialog dialog) {
                                                            dialog.dismiss();
                                                        }
                                                    })
                                                    .build();
                                            // "overlay_setting" is the tag the dialog fragment is
                                            // added under in the support fragment manager.
                                            build.show(getSupportFragmentManager(), "overlay_setting");
                                        } else {
                                            SPManager.INSTANCE.setCountdown(text);
                                            mSivCountDown.setRightTextMore(text);

                                        }
                                        // The analytics event is sent from both branches, so a
                                        // pick blocked by the missing grant is still counted with
                                        // its text under "DaoJiShiPeiZhi".
                                        Map<String, String> map = new HashMap<>();
                                        map.put("DaoJiShiPeiZhi", text);
                                        UMUtils.getInstance(BaseApp.getContext()).funcNum(map);

                                    }
                                })
                        .show();
            }
        });

        // Opens PermissionDetailsAct; checkPermissions re-checks the grants when this screen
        // resumes.
        mSivPermission.setOnClickListener(view -> PermissionDetailsAct.actionStart(SettingAct.this));
    }

    /**
     * Builds the agreement sentence with two tappable phrases that open the user agreement and
     * privacy pages in WebAct.
     */
    private void initSpan() {
        // 超链接
        SpannableString spanString = new SpannableString("知晓并同意用户协议及隐私政策中相关条款");
        // Each range gets its own span objects, because setting one span instance a second time on
        // the same Spannable moves it instead of adding a copy.
        ForegroundColorSpan userAgreement = new ForegroundColorSpan(Color.parseColor("#8E8E8E"));
        ForegroundColorSpan privateAgreement = new ForegroundColorSpan(Color.parseColor("#8E8E8E"));
        UnderlineSpan userUl = new UnderlineSpan();
        UnderlineSpan privateUl = new UnderlineSpan();

        ClickableSpan userSpan = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View view) {
                WebAct.actionStart(SettingAct.this, "用户协议", "https://docs.example/l/user-agreement");
            }
        };
        ClickableSpan privacySpan = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                WebAct.actionStart(SettingAct.this, "隐私声明", "https://docs.example/l/privacy-policy");
            }
        };

        // Offsets are character indices with an exclusive end. Range 5..9 covers characters 5 to 8
        // and range 10..14 covers characters 10 to 13, each a four-character phrase, and character
        // 9 between them stays plain. Editing the sentence means recomputing all three pairs of
        // ranges.
        spanString.setSpan(userSpan, 5, 9, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        spanString.setSpan(privacySpan, 10, 14, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        spanString.setSpan(userAgreement, 5, 9, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        spanString.setSpan(privateAgreement, 10, 14, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        spanString.setSpan(userUl, 5, 9, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        spanString.setSpan(privateUl, 10, 14, Spannable.SPAN_INCLUSIVE_INCLUSIVE);


        mTvPolicy.setText(spanString);
        // LinkMovementMethod routes taps on the text to the ClickableSpans; without it the phrases
        // would be colored and underlined but not clickable.
        mTvPolicy.setMovementMethod(LinkMovementMethod.getInstance());
    }

    public static void navToMarketRate(Context context) {
        // The market scheme asks an installed store app to show the listing for the caller's own
        // package name.
        Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        // When RomUtils reports that vendor's ROM, setPackage limits the intent to that vendor's
        // store package, so only that store can handle it.
        if (RomUtils.isXiaomi()) {
            // 小米设备直接打开小米应用商店
            goToMarket.setPackage("com.xiaomi.market");
        }
        // NEW_TASK allows callers to pass a non-activity context, which startActivity requires in
        // that case.
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(goToMarket);
    }


}
