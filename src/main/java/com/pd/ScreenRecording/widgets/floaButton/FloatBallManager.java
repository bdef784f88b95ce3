/*
 * Shows a draggable overlay ball and a menu bar in a second overlay window. Both are placed
 * through WindowManager layout params with top-start gravity, so x and y are absolute screen
 * pixels. DragListener handles touches: a drag moves the ball, and a release makes ScrollRunner
 * slide it to the nearer side edge. When that slide ends, a delayed runnable may tuck half the
 * ball off screen. Touch down, showMenu and hide cancel that runnable, and down and showMenu also
 * snap the ball back to its edge. The menu is placed from the ball's current coordinates, and the
 * countdown is handed to a CountDownAnimation kept here.
 */
package com.pd.ScreenRecording.widgets.floaButton;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pd.ScreenRecording.widgets.floaButton.floatball.FloatBallCfg;
import com.pd.ScreenRecording.widgets.floaButton.menu.FloatMenuCfg;
import com.pd.ScreenRecording.widgets.floaButton.menu.MenuItem;
import com.pd.ScreenRecording.widgets.floaButton.runner.ICarrier;
import com.pd.ScreenRecording.widgets.floaButton.runner.ScrollRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The floating ball: an overlay window with the icon and a text under it. It can be dragged and
 * slides to the nearest side edge when let go; a tap calls the click listener. The menu is a
 * second overlay window, a row of the current MenuItems' icons beside the ball.
 */
public class FloatBallManager {

    public interface OnFloatBallClickListener {
        void onFloatBallClick();
    }

    /**
     * Wait after a slide ends before half the ball is tucked away.
     */
    private static final long HIDE_HALF_DELAY_MS = 3000;

    private final Context mContext;
    private final WindowManager mWindowManager;
    private final FloatBallCfg mBallCfg;
    private final FloatMenuCfg mMenuCfg;

    private final LinearLayout mBallView;
    private final ImageView mIconView;
    private final TextView mTextView;
    private final WindowManager.LayoutParams mBallParams;
    /**
     * True while the ball view is added; updateBall and hide check it, so the window manager is
     * only called for an attached view.
     */
    private boolean mBallShowing;

    private final LinearLayout mMenuView;
    private final WindowManager.LayoutParams mMenuParams;
    /**
     * Plays the same role for the menu window; closeMenu does nothing while it is false.
     */
    private boolean mMenuShowing;
    /**
     * Icons placed by buildMenu. setMenu only swaps this list, so buildMenu has to run before the
     * bar changes.
     */
    private List<MenuItem> mMenuItems = new ArrayList<>();

    private OnFloatBallClickListener mClickListener;
    private final ScrollRunner mScrollRunner;
    /**
     * The countdown now showing, kept so a new one can cancel it.
     */
    private CountDownAnimation mCountDown;
    /**
     * A single shared instance, so removeCallbacks finds exactly the runnable that was posted.
     */
    private final Runnable mHideHalfRunnable = this::hideHalf;

    public FloatBallManager(Context context, FloatBallCfg ballCfg, FloatMenuCfg menuCfg) {
        mContext = context;
        mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        mBallCfg = ballCfg;
        mMenuCfg = menuCfg;

        // ball: icon with the (recording time) text under it
        mBallView = new LinearLayout(context);
        mBallView.setOrientation(LinearLayout.VERTICAL);
        mBallView.setGravity(Gravity.CENTER_HORIZONTAL);
        mIconView = new ImageView(context);
        mIconView.setImageDrawable(ballCfg.mIcon);
        mBallView.addView(mIconView, new LinearLayout.LayoutParams(ballCfg.mSize, ballCfg.mSize));
        mTextView = new TextView(context);
        mTextView.setTextColor(Color.WHITE);
        mTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        mTextView.setSingleLine();
        mTextView.setGravity(Gravity.CENTER);
        mTextView.setBackground(roundRect(Color.argb(0xAA, 0, 0, 0), ballCfg.mSize / 4f));
        mTextView.setVisibility(View.GONE);
        mBallView.addView(mTextView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // The width is the ball's diameter and the height wraps the icon plus its text.
        // FLAG_LAYOUT_NO_LIMITS lets x go below 0 or past the screen width when half the ball is
        // tucked away.
        mBallParams = overlayParams(ballCfg.mSize, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        mBallParams.setTitle("FloatBall");
        DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
        // Start corner comes from the config. For example, RIGHT_BOTTOM on a 1080x1920 screen with
        // size 100 and offset 200 gives x 980 and y 1620.
        mBallParams.x = ballCfg.mGravity.isLeft() ? 0 : dm.widthPixels - ballCfg.mSize;
        mBallParams.y = ballCfg.mGravity.isTop()
                ? ballCfg.mOffsetY : dm.heightPixels - ballCfg.mSize - ballCfg.mOffsetY;

        // DragListener consumes down, move and up, so this only runs through its performClick
        // call.
        mBallView.setOnClickListener(v -> {
            if (mClickListener != null) mClickListener.onFloatBallClick();
        });
        mBallView.setOnTouchListener(new DragListener());

        // ScrollRunner drives the slide to the edge through this carrier, posting its steps on the
        // ball view.
        mScrollRunner = new ScrollRunner(new ICarrier() {
            @Override
            public Context getContext() {
                return mContext;
            }

            @Override
            public boolean post(Runnable runnable) {
                return mBallView.post(runnable);
            }

            @Override
            public boolean removeCallbacks(Runnable runnable) {
                return mBallView.removeCallbacks(runnable);
            }

            @Override
            public void onMove(int lastX, int lastY, int newX, int newY) {
                // Each step reports an old and a new position and only the difference is added, so
                // the slide starts from wherever the ball is.
                mBallParams.x += newX - lastX;
                mBallParams.y += newY - lastY;
                updateBall();
            }

            @Override
            public void onDone() {
                // Runs only after an animated slide; snapping with moveToEdge(false) never
                // schedules the tuck.
                if (mBallCfg.mHideHalfLater) {
                    mBallView.postDelayed(mHideHalfRunnable, HIDE_HALF_DELAY_MS);
                }
            }
        });

        // menu: a rounded bar holding one icon per item
        mMenuView = new LinearLayout(context);
        mMenuView.setOrientation(LinearLayout.HORIZONTAL);
        mMenuView.setGravity(Gravity.CENTER_VERTICAL);
        mMenuView.setBackground(roundRect(Color.argb(0xDD, 0x22, 0x22, 0x22), menuCfg.mHeight / 2f));
        mMenuView.setOnTouchListener((v, event) -> {
            // a touch anywhere outside the bar closes it
            if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                closeMenu();
                return true;
            }
            return false;
        });
        // FLAG_WATCH_OUTSIDE_TOUCH makes this window receive ACTION_OUTSIDE for touches elsewhere,
        // which the touch listener above turns into closeMenu.
        mMenuParams = overlayParams(menuCfg.mWidth, menuCfg.mHeight,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
        mMenuParams.setTitle("FloatMenu");
    }

    public void setOnFloatBallClickListener(OnFloatBallClickListener listener) {
        mClickListener = listener;
    }

    public void show() {
        if (!mBallShowing) {
            // The guard keeps a second show from adding the same view twice.
            mWindowManager.addView(mBallView, mBallParams);
            mBallShowing = true;
        }
    }

    public void hide() {
        // The menu is closed first so its window does not stay on screen without the ball.
        closeMenu();
        // A pending tuck would rewrite x while the ball is hidden, so the next show would start
        // half off screen.
        mBallView.removeCallbacks(mHideHalfRunnable);
        if (mBallShowing) {
            mWindowManager.removeView(mBallView);
            mBallShowing = false;
        }
    }

    /** Opens the menu beside the ball, on the side facing the middle of the screen. */
    public void showMenu() {
        // The menu is positioned from the ball window, so it cannot open while the ball is hidden
        // or while it is already open.
        if (mMenuShowing || !mBallShowing) return;
        mBallView.removeCallbacks(mHideHalfRunnable);
        // Undoes a half tuck so the bar sits next to the whole ball.
        moveToEdge(false);
        int ballSize = mBallCfg.mSize;
        // For example, a ball at x 0 with size 100 opens the bar at x 100, and a ball at x 980
        // with menu width 400 opens it at x 580.
        mMenuParams.x = isBallLeft() ? mBallParams.x + ballSize : mBallParams.x - mMenuCfg.mWidth;
        // Centres the bar on the ball vertically: ball y 500, size 100 and bar height 60 give y
        // 520.
        mMenuParams.y = mBallParams.y + (ballSize - mMenuCfg.mHeight) / 2;
        mWindowManager.addView(mMenuView, mMenuParams);
        mMenuShowing = true;
    }

    public void closeMenu() {
        if (mMenuShowing) {
            mWindowManager.removeView(mMenuView);
            mMenuShowing = false;
        }
    }

    /**
     * Returns this so a buildMenu call can be chained.
     */
    public FloatBallManager setMenu(List<MenuItem> items) {
        mMenuItems = items;
        return this;
    }

    /** Puts the current items' icons into the menu bar, in list order. */
    public void buildMenu() {
        mMenuView.removeAllViews();
        // For example, a height of 120 gives 20 px of padding on each side.
        int pad = mMenuCfg.mHeight / 6;
        for (MenuItem item : mMenuItems) {
            View icon = item.getView();
            // items shared by several menus leave the previous bar first
            if (icon.getParent() instanceof ViewGroup) {
                ((ViewGroup) icon.getParent()).removeView(icon);
            }
            icon.setPadding(pad, pad, pad, pad);
            // Zero width with weight 1 shares the bar's width equally among the icons.
            mMenuView.addView(icon, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
        }
    }

    public void setFloatBallIcon(Drawable drawable) {
        mIconView.setImageDrawable(drawable);
    }

    /** Text under the ball (the recording time); empty hides it. */
    public void setFloatBallText(String text) {
        mTextView.setText(text);
        // TextUtils.isEmpty treats null like an empty string, so either one hides the label.
        mTextView.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }

    /** Shows the countdown digits over the screen; a running countdown is replaced. */
    public void startCountDown(int seconds, CountDownAnimation.CountDownListener listener) {
        // The menu is closed first. The old countdown is cancelled, which removes its digits
        // without calling its listener, and a fresh instance is made each time.
        closeMenu();
        if (mCountDown != null) {
            mCountDown.cancel();
        }
        mCountDown = new CountDownAnimation(mContext);
        mCountDown.start(seconds, listener);
    }

    private boolean isBallLeft() {
        // Compares the ball's centre with mid-screen: a ball of size 100 on a 1080 px screen
        // counts as left while x is below 490.
        return mBallParams.x + mBallCfg.mSize / 2 < mContext.getResources().getDisplayMetrics().widthPixels / 2;
    }

    /** Moves the ball to the nearest side edge, sliding or at once. */
    private void moveToEdge(boolean animate) {
        int screenWidth = mContext.getResources().getDisplayMetrics().widthPixels;
        // A half-tucked ball has its centre on the edge itself, e.g. x -50 gives centre 0, so it
        // returns to the side it was tucked into.
        int targetX = isBallLeft() ? 0 : screenWidth - mBallCfg.mSize;
        if (animate) {
            // The runner gets only the horizontal distance. onMove adds each step to x, and onDone
            // may schedule the tuck.
            mScrollRunner.start(0, 0, targetX - mBallParams.x, 0);
        } else {
            mBallParams.x = targetX;
            updateBall();
        }
    }

    /** Tucks half of the ball behind its edge. */
    private void hideHalf() {
        int screenWidth = mContext.getResources().getDisplayMetrics().widthPixels;
        int half = mBallCfg.mSize / 2;
        // For example, size 100 on a 1080 px screen gives x -50 on the left and 1030 on the right,
        // so exactly half stays visible.
        mBallParams.x = isBallLeft() ? -half : screenWidth - half;
        updateBall();
    }

    private void updateBall() {
        if (mBallShowing) {
            mWindowManager.updateViewLayout(mBallView, mBallParams);
        }
    }

    private static WindowManager.LayoutParams overlayParams(int width, int height, int flags) {
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(width, height, type, flags,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.START;
        return params;
    }

    private static GradientDrawable roundRect(int color, float radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(radius);
        return drawable;
    }

    /** Drags the ball; a release without movement counts as a tap. */
    private class DragListener implements View.OnTouchListener {
        /**
         * How far in px a finger must move before a touch counts as a drag.
         */
        private final int mTouchSlop = ViewConfiguration.get(mContext).getScaledTouchSlop();
        private float mDownX, mDownY;
        private int mStartX, mStartY;
        private boolean mDragging;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Touch down cancels a pending tuck and snaps a tucked ball back, so the drag
                    // starts from the whole ball's position.
                    mBallView.removeCallbacks(mHideHalfRunnable);
                    moveToEdge(false);
                    // Raw coordinates are screen based, so they stay valid while the window moves
                    // under the finger.
                    mDownX = event.getRawX();
                    mDownY = event.getRawY();
                    mStartX = mBallParams.x;
                    mStartY = mBallParams.y;
                    mDragging = false;
                    return true;
                case MotionEvent.ACTION_MOVE:
                    float dx = event.getRawX() - mDownX;
                    float dy = event.getRawY() - mDownY;
                    // Once past the slop, the gesture stays a drag until it ends, and an open menu
                    // is closed because it would no longer sit beside the ball.
                    if (!mDragging && Math.hypot(dx, dy) > mTouchSlop) {
                        mDragging = true;
                        closeMenu();
                    }
                    if (mDragging) {
                        int screenHeight = mContext.getResources().getDisplayMetrics().heightPixels;
                        // x is left unclamped because the release slides the ball to an edge. y
                        // stays between 0 and screen height minus size, e.g. 0..1820 on a 1920 px
                        // screen with size 100.
                        mBallParams.x = mStartX + (int) dx;
                        mBallParams.y = Math.max(0, Math.min(screenHeight - mBallCfg.mSize, mStartY + (int) dy));
                        updateBall();
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                    if (mDragging) {
                        moveToEdge(true);
                    } else {
                        // performClick runs the click listener, which would not see this touch
                        // otherwise.
                        v.performClick();
                    }
                    return true;
                case MotionEvent.ACTION_CANCEL:
                    // A cancelled tap does nothing, but a cancelled drag still slides the ball to
                    // an edge.
                    if (mDragging) moveToEdge(true);
                    return true;
                default:
                    return false;
            }
        }
    }
}
