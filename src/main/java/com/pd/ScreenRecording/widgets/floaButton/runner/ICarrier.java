/*
 * Host callbacks that a ScrollRunner uses: a Context, frame posting and cancelling, per-step moves
 * and completion.
 */
package com.pd.ScreenRecording.widgets.floaButton.runner;

import android.content.Context;

public interface ICarrier {
    Context getContext();

    boolean post(Runnable runnable);

    boolean removeCallbacks(Runnable runnable);

    void onMove(int lastX, int lastY, int newX, int newY);

    void onDone();
}
