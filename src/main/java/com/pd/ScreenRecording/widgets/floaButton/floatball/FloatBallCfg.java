package com.pd.ScreenRecording.widgets.floaButton.floatball;

import android.graphics.drawable.Drawable;

/**
 * Float ball look and start position: diameter in px, icon, the screen corner it starts in and
 * the vertical offset from that corner.
 */
public class FloatBallCfg {

    public enum Gravity {
        LEFT_TOP,
        LEFT_BOTTOM,
        RIGHT_TOP,
        RIGHT_BOTTOM;

        public boolean isLeft() {
            return this == LEFT_TOP || this == LEFT_BOTTOM;
        }

        public boolean isTop() {
            return this == LEFT_TOP || this == RIGHT_TOP;
        }
    }

    public final int mSize;
    public final Drawable mIcon;
    public final Gravity mGravity;
    public final int mOffsetY;
    /** When true the ball tucks half of itself behind the screen edge after it settles. */
    public boolean mHideHalfLater = true;

    public FloatBallCfg(int size, Drawable icon, Gravity gravity, int offsetY) {
        mSize = size;
        mIcon = icon;
        mGravity = gravity;
        mOffsetY = offsetY;
    }

    public void setHideHalfLater(boolean hideHalfLater) {
        mHideHalfLater = hideHalfLater;
    }
}
