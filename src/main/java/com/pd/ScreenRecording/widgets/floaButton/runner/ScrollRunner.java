/*
 * Drives a linear Scroller animation frame by frame through an ICarrier. start() arms the Scroller
 * and posts this runnable; each run() reports the step from the previous to the current position
 * through onMove and reposts itself until the Scroller finishes, then calls onDone.
 */
package com.pd.ScreenRecording.widgets.floaButton.runner;

import android.view.animation.LinearInterpolator;
import android.widget.Scroller;

/**
 * @Description: 惯性滑动
 */
public class ScrollRunner implements Runnable {
    /**
     * 上次x,y
     */
    private int lastX, lastY;

    private int mDuration = 250;

    private Scroller mScroller;
    private ICarrier mCarrier;

    public ScrollRunner(ICarrier carrier) {
        mCarrier = carrier;
        mScroller = new Scroller(carrier.getContext(), new LinearInterpolator());
    }

    public void start(int endX, int endY) {
        start(endX, endY, mDuration);
    }

    public void start(int endX, int endY, int duration) {
        // Starts from the origin, so endX and endY are both the distance and the final position.
        start(0, 0, endX, endY, duration);
    }

    public void start(int startX, int startY, int endX, int endY) {
        start(startX, startY, endX, endY, mDuration);
    }

    public void start(int startX, int startY, int endX, int endY, int duration) {
        // The duration is kept, so later overloads without one reuse it.
        mDuration = duration;
        // startScroll takes distances, so endX and endY are offsets: start(10, 0, 50, 0) ends at x
        // = 60.
        mScroller.startScroll(startX, startY, endX, endY, duration);

        // Removing before posting leaves at most one queued run() after a restart.
        mCarrier.removeCallbacks(this);
        mCarrier.post(this);
        // Reset after posting; run() executes later on the carrier's queue, so it sees these
        // values.
        lastX = startX;
        lastY = startY;
    }

    public boolean isRunning() {
        return !mScroller.isFinished();
    }

    @Override
    public void run() {
        boolean scrollerRunning = mScroller.computeScrollOffset();
        if (scrollerRunning) {
            int x = mScroller.getCurrX();
            int y = mScroller.getCurrY();
            mCarrier.onMove(lastX, lastY, x, y);
            mCarrier.post(this);

            lastX = x;
            lastY = y;
        } else {
            mCarrier.removeCallbacks(this);
            mCarrier.onDone();
        }
    }
}
