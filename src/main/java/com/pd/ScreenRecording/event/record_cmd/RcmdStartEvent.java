/*
 * Field-less command; listeners distinguish it by type alone.
 */
package com.pd.ScreenRecording.event.record_cmd;

public class RcmdStartEvent {

    public static RcmdStartEvent newInstance() {
        return new RcmdStartEvent();
    }

    private RcmdStartEvent() {
    }
}
