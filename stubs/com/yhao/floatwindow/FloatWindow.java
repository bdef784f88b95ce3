// Stand-in for the floating-window library com.github.yhaolpz:FloatWindow (not served by any
// registry here). build() adds the view to the WindowManager as an overlay window sized by
// fractions of the screen (type 0 = width, 1 = height); get(tag).show() makes it visible;
// destroy(tag) removes it; an unknown tag does nothing.
package com.yhao.floatwindow;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import java.util.HashMap;
import java.util.Map;

public class FloatWindow {

    private static final String DEFAULT_TAG = "default_float_window_tag";
    private static final Map<String, IFloatWindow> sWindows = new HashMap<>();

    private FloatWindow() {
    }

    public static B with(Context context) {
        return new B(context.getApplicationContext());
    }

    /** The window built under this tag, or null. */
    public static IFloatWindow get(String tag) {
        return sWindows.get(tag);
    }

    public static void destroy(String tag) {
        IFloatWindow window = sWindows.remove(tag);
        if (window != null) {
            window.dismiss();
        }
    }

    /** Builder of one floating window. */
    public static final class B {
        private final Context mContext;
        private View mView;
        private String mTag = DEFAULT_TAG;
        private int mWidthType = -1, mHeightType = -1;
        private float mWidthRatio, mHeightRatio;
        private int mMoveType;
        private ViewStateListener mListener;
        private boolean mDesktopShow;

        private B(Context context) {
            mContext = context;
        }

        public B setView(View view) {
            mView = view;
            return this;
        }

        public B setTag(String tag) {
            mTag = tag;
            return this;
        }

        /** type 0: fraction of the screen width, 1: of the screen height. */
        public B setWidth(int type, float ratio) {
            mWidthType = type;
            mWidthRatio = ratio;
            return this;
        }

        public B setHeight(int type, float ratio) {
            mHeightType = type;
            mHeightRatio = ratio;
            return this;
        }

        /** 0 keeps the window fixed; any other type lets the user drag it. */
        public B setMoveType(int moveType) {
            // Any nonzero type here only lets the finger drag the window; in the library, some
            // move types also snap the window to a screen edge or back to its place after release.
            mMoveType = moveType;
            return this;
        }

        public B setViewStateListener(ViewStateListener listener) {
            mListener = listener;
            return this;
        }

        /** Whether the window may stay over other apps; the stand-in always draws an overlay. */
        public B setDesktopShow(boolean show) {
            mDesktopShow = show;
            return this;
        }

        /** Adds the (still invisible) window; a window with the same tag is replaced. */
        public void build() {
            if (mView == null) {
                throw new IllegalArgumentException("View has not been set!");
            }
            // Here a window with the same tag is replaced; the library's build instead throws when
            // the tag is already in use.
            destroy(mTag);
            DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    size(mWidthType, mWidthRatio, dm), size(mHeightType, mHeightRatio, dm),
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                            ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                            : WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
            params.gravity = Gravity.TOP | Gravity.START;
            // In this stub, desktop show only changes the window title; in the library, it decides
            // whether the window stays visible while the app is in the background.
            params.setTitle("FloatWindow:" + mTag + (mDesktopShow ? ":desktop" : ""));
            IFloatWindow window = new IFloatWindow(mContext, mView, params, mMoveType != 0, mListener);
            sWindows.put(mTag, window);
        }

        private static int size(int type, float ratio, DisplayMetrics dm) {
            if (type == 0) return (int) (dm.widthPixels * ratio);
            if (type == 1) return (int) (dm.heightPixels * ratio);
            return WindowManager.LayoutParams.WRAP_CONTENT;
        }
    }

    /** One window on screen. */
    public static final class IFloatWindow {
        private final WindowManager mWindowManager;
        private final View mView;
        private final WindowManager.LayoutParams mParams;
        private final ViewStateListener mListener;

        @SuppressLint("ClickableViewAccessibility")
        private IFloatWindow(Context context, View view, WindowManager.LayoutParams params,
                             boolean movable, ViewStateListener listener) {
            mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            mView = view;
            mParams = params;
            mListener = listener;
            mView.setVisibility(View.INVISIBLE);
            mWindowManager.addView(mView, mParams);
            if (movable) {
                mView.setOnTouchListener(new View.OnTouchListener() {
                    private float mDownX, mDownY;
                    private int mStartX, mStartY;

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                            mDownX = event.getRawX();
                            mDownY = event.getRawY();
                            mStartX = mParams.x;
                            mStartY = mParams.y;
                        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                            mParams.x = mStartX + (int) (event.getRawX() - mDownX);
                            mParams.y = mStartY + (int) (event.getRawY() - mDownY);
                            mWindowManager.updateViewLayout(mView, mParams);
                            if (mListener != null) mListener.onPositionUpdate(mParams.x, mParams.y);
                        }
                        return true;
                    }
                });
            }
        }

        public void show() {
            mView.setVisibility(View.VISIBLE);
            if (mListener != null) mListener.onShow();
        }

        private void dismiss() {
            mWindowManager.removeView(mView);
            if (mListener != null) mListener.onDismiss();
        }
    }
}
