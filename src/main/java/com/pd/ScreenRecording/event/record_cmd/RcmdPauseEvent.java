/*
 * Payload-free command object; only its class carries meaning.
 */
package com.pd.ScreenRecording.event.record_cmd;

public class RcmdPauseEvent {

    public static RcmdPauseEvent newInstance() {
        return new RcmdPauseEvent();
    }

    private RcmdPauseEvent() {
    }
}
