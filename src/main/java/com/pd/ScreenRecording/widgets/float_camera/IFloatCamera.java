/*
 * Contract for a floating camera preview that can be shown and hidden.
 */
package com.pd.ScreenRecording.widgets.float_camera;

public interface IFloatCamera {
    void show();
    void hide();
}
