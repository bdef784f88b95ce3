/*
 * Builds the splash ad area from builder values, hands the view group and a skip label to
 * TX_Splash, and relays TX_Splash's listener calls to the SplashCallBack. When the ad is not full
 * screen, the group is first cut to a share of the screen height. The skip label stays hidden
 * until TX_Splash reports the ad on screen. A dismissed ad is reported as success, and a failure
 * is passed on without its code and message. Each relay is skipped when no SplashCallBack was
 * given.
 */
package com.vallelia.news.splashlibrary.view;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.vallelia.news.splashlibrary.api.TXSplashListener;
import com.vallelia.news.splashlibrary.api.TX_Splash;
import com.vallelia.news.splashlibrary.callback.SplashCallBack;

/**
 * Loads the Tencent splash ad into the builder's view group, with a skip text view it adds, and
 * passes the outcome on to the SplashCallBack.
 */
public class SplashView {

    /** Share of the screen height the ad takes when not shown full screen. */
    private static final float PART_SCREEN = 0.85f;

    private final Activity mActivity;
    private final ViewGroup mViewGroup;
    private final String mAppId;
    private final String mPosId;
    private final boolean mFullShow;
    /**
     * May be null; every use checks it first.
     */
    private final SplashCallBack mCallBack;

    /**
     * Copies the builder's values without checks; show does all the work.
     */
    SplashView(SplashViewBuilder builder) {
        mActivity = builder.activity;
        mViewGroup = builder.viewGroup;
        mAppId = builder.appId;
        mPosId = builder.posId;
        mFullShow = builder.fullShow;
        mCallBack = builder.callBack;
    }

    public void show() {
        if (!mFullShow) {
            ViewGroup.LayoutParams lp = mViewGroup.getLayoutParams();
            // Expects the group to already have layout params, as a view from an inflated layout
            // does. For example, a 2000 px tall screen gives a 1700 px group.
            lp.height = (int) (mActivity.getResources().getDisplayMetrics().heightPixels * PART_SCREEN);
            mViewGroup.setLayoutParams(lp);
        }
        TextView skip = new TextView(mActivity);
        skip.setTextColor(Color.WHITE);
        skip.setBackgroundColor(0x80000000);
        skip.setText("跳过");
        // Hidden until an ad is on screen.
        skip.setVisibility(View.GONE);
        skip.setOnClickListener(v -> {
            if (mCallBack != null) {
                // Tapping the label only reports the skip; the code here does not remove the ad.
                mCallBack.onSkip();
            }
        });
        // FrameLayout params put the label in the top end corner; they suit a FrameLayout parent.
        FrameLayout.LayoutParams skipLp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.END);
        mViewGroup.addView(skip, skipLp);

        new TX_Splash().SplashTx(mActivity, mViewGroup, skip, mAppId, mPosId, new TXSplashListener() {
            @Override
            public void onDismissed() {
                if (mCallBack != null) {
                    // The ad closing after it was shown counts as success for the caller.
                    mCallBack.onSuccess();
                }
            }

            @Override
            public void onFailed(String code, String msg) {
                if (mCallBack != null) {
                    mCallBack.onFailed();
                }
            }

            @Override
            public void onPresent() {
                skip.setVisibility(View.VISIBLE);
            }

            @Override
            public void onClick() {
                if (mCallBack != null) {
                    mCallBack.onClick();
                }
            }
        });
    }
}
