/*
 * Field-less marker object whose type alone is the signal, created through newInstance.
 */
package com.pd.ScreenRecording.event.permission;

public class OverlayPermissionEvent {

    public static OverlayPermissionEvent newInstance() {
        return new OverlayPermissionEvent();
    }

    private OverlayPermissionEvent() {
    }
}
