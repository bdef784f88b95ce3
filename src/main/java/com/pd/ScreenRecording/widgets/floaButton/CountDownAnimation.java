/*
 * Counts down second by second in a full-screen overlay window that takes neither focus nor
 * touches, so the apps below stay usable. A main-looper Handler keeps reposting one Runnable.
 * start adds the window once and runs the first tick at once. Each tick shows the remaining
 * number, animates it and reposts itself. The tick that finds nothing left removes the window and
 * calls the listener. cancel and a new start both drop the pending tick first, so only one chain
 * runs at a time.
 */
package com.pd.ScreenRecording.widgets.floaButton;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.TextView;

/**
 * Shows the seconds left (3, 2, 1 ...) in big digits over the screen, one a second, then removes
 * itself and tells the listener.
 */
public class CountDownAnimation {

    public interface CountDownListener {
        void onCountDownEnd(CountDownAnimation animation);
    }

    private static final long TICK_MS = 1000;

    private final WindowManager mWindowManager;
    private final WindowManager.LayoutParams mParams;
    private final TextView mTextView;
    /**
     * Bound to the main looper, so ticks and listener calls run on the UI thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private CountDownListener mListener;
    /**
     * Next number to show; it is decremented right after that digit is set.
     */
    private int mRemaining;
    /**
     * True while the text view is added to the window manager, so the view is added and removed
     * only once each.
     */
    private boolean mShowing;

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            // Example with 3: the ticks at 0, 1 and 2 s show 3, 2 and 1, and the tick at 3 s lands
            // here, so the listener fires about 3000 ms after start.
            if (mRemaining <= 0) {
                removeWindow();
                if (mListener != null) mListener.onCountDownEnd(CountDownAnimation.this);
                return;
            }
            mTextView.setText(String.valueOf(mRemaining));
            // each digit starts big and shrinks while fading
            mTextView.animate().cancel();
            mTextView.setScaleX(1.6f);
            mTextView.setScaleY(1.6f);
            mTextView.setAlpha(1f);
            // The animation lasts 900 ms, so each shrink ends before the next digit arrives at
            // 1000 ms.
            mTextView.animate().scaleX(1f).scaleY(1f).alpha(0.3f).setDuration(TICK_MS - 100).start();
            mRemaining--;
            mHandler.postDelayed(this, TICK_MS);
        }
    };

    public CountDownAnimation(Context context) {
        mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        mTextView = new TextView(context);
        mTextView.setGravity(Gravity.CENTER);
        mTextView.setTextColor(Color.WHITE);
        mTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 120);
        mTextView.setShadowLayer(12, 0, 0, Color.BLACK);

        // Overlay windows use TYPE_APPLICATION_OVERLAY from API 26 on and TYPE_PHONE before that.
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
        mParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSLUCENT);
        mParams.setTitle("CountDown");
    }

    /**
     * Counts down from seconds; 0 or less calls the listener at once without showing anything.
     */
    public void start(int seconds, CountDownListener listener) {
        mListener = listener;
        // Drops a tick left over from an earlier start, so two chains never count down together.
        mHandler.removeCallbacks(mTick);
        if (seconds <= 0) {
            removeWindow();
            if (listener != null) listener.onCountDownEnd(this);
            return;
        }
        mRemaining = seconds;
        if (!mShowing) {
            mWindowManager.addView(mTextView, mParams);
            mShowing = true;
        }
        // The tick runs directly rather than posted, so the first digit appears with no one-second
        // gap.
        mTick.run();
    }

    /** Stops the count and removes the digits without calling the listener. */
    public void cancel() {
        mHandler.removeCallbacks(mTick);
        removeWindow();
    }

    private void removeWindow() {
        if (mShowing) {
            mTextView.animate().cancel();
            mWindowManager.removeView(mTextView);
            mShowing = false;
        }
    }
}
