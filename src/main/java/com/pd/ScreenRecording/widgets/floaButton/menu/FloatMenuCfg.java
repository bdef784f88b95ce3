package com.pd.ScreenRecording.widgets.floaButton.menu;

/**
 * Size in px of the menu bar shown beside the ball.
 */
public class FloatMenuCfg {
    public final int mWidth;
    public final int mHeight;

    public FloatMenuCfg(int width, int height) {
        mWidth = width;
        mHeight = height;
    }
}
