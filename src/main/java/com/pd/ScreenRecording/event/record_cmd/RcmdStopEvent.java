/*
 * Payload-free command object whose type is its only content.
 */
package com.pd.ScreenRecording.event.record_cmd;

public class RcmdStopEvent {

    public static RcmdStopEvent newInstance() {
        return new RcmdStopEvent();
    }

    private RcmdStopEvent() {
    }
}
