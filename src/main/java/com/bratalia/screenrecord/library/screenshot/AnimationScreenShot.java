/*
 * Plays screenshot feedback in a full-screen overlay window that the constructor builds once from
 * the animation_screenshot layout and reuses on every call. takeScreenshot attaches the window,
 * runs the drop-in and drop-out animators one after the other, then detaches the window and clears
 * the bitmap. The listener hears onStartShot once the window is added and onFinishShot at the end,
 * with false when the window could not be added. The screen height is read once, in the
 * constructor, and sets how far the shot drops.
 */
package com.bratalia.screenrecord.library.screenshot;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import com.bratalia.screenrecord.library.R;

/**
 * Screenshot feedback in an overlay window: a white flash, the shot shrinking over a dimmed
 * background, then the shot dropping away. The window is removed when the animation ends.
 */
public class AnimationScreenShot {
    private static final String TAG = "AnimationScreenShot";

    /**
     * Drop-in lasts FLASH_IN_MS + FLASH_OUT_MS = 520 ms: the flash peaks at 130 ms, and the shot
     * reaches SHOT_SCALE at DROP_IN_MS = 430 ms, so it rests at 0.8 for the last 90 ms.
     */
    private static final int FLASH_IN_MS = 130;
    private static final int FLASH_OUT_MS = 390;
    private static final int DROP_IN_MS = 430;
    private static final int DROP_OUT_DELAY_MS = 500;
    private static final int DROP_OUT_MS = 430;
    /**
     * The shot shrinks from full size to SHOT_SCALE during drop-in, then from there to
     * SHOT_DROP_SCALE during drop-out.
     */
    private static final float SHOT_SCALE = 0.8f;
    private static final float SHOT_DROP_SCALE = 0.45f;

    public interface OnScreenShotListener {
        void onStartShot();

        void onFinishShot(boolean success);
    }

    private final WindowManager mWindowManager;
    private final WindowManager.LayoutParams mWindowParams;
    private final View mRootView;
    private final ImageView mShotView;
    private final ImageView mBackgroundView;
    private final ImageView mFlashView;
    private final DisplayMetrics mMetrics = new DisplayMetrics();

    public AnimationScreenShot(Context context) {
        mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Real metrics include the system bar areas, so heightPixels is the full screen height
        // used for the drop distance.
        mWindowManager.getDefaultDisplay().getRealMetrics(mMetrics);

        mRootView = LayoutInflater.from(context).inflate(R.layout.animation_screenshot, null);
        mShotView = mRootView.findViewById(R.id.global_screenshot);
        mBackgroundView = mRootView.findViewById(R.id.global_screenshot_background);
        mFlashView = mRootView.findViewById(R.id.global_screenshot_flash);

        // TYPE_APPLICATION_OVERLAY is the overlay window type from Android O on; earlier versions
        // get TYPE_PHONE.
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
        mWindowParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                type,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        // the overlay only shows the animation; touches reach the screen below
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSLUCENT);
        mWindowParams.setTitle("ScreenshotAnimation");
    }

    /**
     * Shows the animation for the given shot. With both system bars visible the shot drops
     * towards the bottom edge; otherwise it shrinks and fades in place.
     */
    public void takeScreenshot(Bitmap bitmap, OnScreenShotListener listener,
                               boolean statusBarVisible, boolean navBarVisible) {
        mShotView.setImageBitmap(bitmap);
        try {
            mWindowManager.addView(mRootView, mWindowParams);
        } catch (RuntimeException e) {
            // No overlay permission: the shot is saved but nothing can be drawn.
            Log.d(TAG, "takeScreenshot: " + e.getLocalizedMessage());
            if (listener != null) listener.onFinishShot(false);
            return;
        }
        if (listener != null) listener.onStartShot();

        AnimatorSet set = new AnimatorSet();
        set.playSequentially(createDropInAnimation(),
                createDropOutAnimation(statusBarVisible && navBarVisible));
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The window is removed only if the view is still attached when the set ends.
                if (mRootView.isAttachedToWindow()) {
                    mWindowManager.removeView(mRootView);
                }
                // Drops the bitmap so the reused shot view does not hold on to the last shot
                // between calls.
                mShotView.setImageBitmap(null);
                if (listener != null) listener.onFinishShot(true);
            }
        });
        set.start();
    }

    /** Flash in and out while the full-size shot shrinks onto the dimmed background. */
    private ValueAnimator createDropInAnimation() {
        ValueAnimator anim = ValueAnimator.ofFloat(0f, 1f);
        anim.setDuration(FLASH_IN_MS + FLASH_OUT_MS);
        // The fraction of the animation at which the flash peaks: 130 / 520 = 0.25.
        float flashPeak = (float) FLASH_IN_MS / (FLASH_IN_MS + FLASH_OUT_MS);
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                mBackgroundView.setAlpha(0f);
                mBackgroundView.setVisibility(View.VISIBLE);
                mShotView.setAlpha(0f);
                mShotView.setVisibility(View.VISIBLE);
                mFlashView.setAlpha(0f);
                mFlashView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                mFlashView.setVisibility(View.GONE);
            }
        });
        anim.addUpdateListener(animation -> {
            float t = (float) animation.getAnimatedValue();
            // A triangle: at t = 0.125 the flash alpha is 0.5, at 0.25 it is 1, at 0.625 it is 1 -
            // 0.375 / 0.75 = 0.5, and at t = 1 it is 0.
            float flash = t <= flashPeak ? t / flashPeak : 1f - (t - flashPeak) / (1f - flashPeak);
            mFlashView.setAlpha(flash);
            // t * 520 / 430 turns progress into progress of DROP_IN_MS, capped at 1. At t = 0.5
            // that is 0.605, giving scale 1 - 0.2 * 0.605 = 0.879; from t ≈ 0.827 on, the scale
            // stays at 0.8.
            float scale = 1f - (1f - SHOT_SCALE) * Math.min(1f, t * (FLASH_IN_MS + FLASH_OUT_MS) / DROP_IN_MS);
            mShotView.setScaleX(scale);
            mShotView.setScaleY(scale);
            // The shot is fully opaque once the flash peaks at t = 0.25, while the background
            // fades in linearly over all 520 ms.
            mShotView.setAlpha(Math.min(1f, t / flashPeak));
            mBackgroundView.setAlpha(Math.min(1f, t));
        });
        return anim;
    }

    private ValueAnimator createDropOutAnimation(boolean dropDown) {
        ValueAnimator anim = ValueAnimator.ofFloat(0f, 1f);
        // The delay holds the shot at 0.8 scale for 500 ms after drop-in before it leaves.
        anim.setStartDelay(DROP_OUT_DELAY_MS);
        anim.setDuration(DROP_OUT_MS);
        anim.setInterpolator(new DecelerateInterpolator());
        // 40 % of the real screen height: on a 2400 px tall screen, the shot moves down 960 px.
        float dropDistance = mMetrics.heightPixels * 0.4f;
        anim.addUpdateListener(animation -> {
            float t = (float) animation.getAnimatedValue();
            // t has passed through the decelerate interpolator, so the scale falls quickly at
            // first; at t = 0.5 it is 0.8 - 0.35 * 0.5 = 0.625.
            float scale = SHOT_SCALE - (SHOT_SCALE - SHOT_DROP_SCALE) * t;
            mShotView.setScaleX(scale);
            mShotView.setScaleY(scale);
            mShotView.setAlpha(1f - t);
            mBackgroundView.setAlpha(1f - t);
            if (dropDown) {
                mShotView.setTranslationY(dropDistance * t);
            }
        });
        return anim;
    }
}
