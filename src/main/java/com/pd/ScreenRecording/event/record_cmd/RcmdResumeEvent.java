/*
 * Marker command with no fields, built only via newInstance.
 */
package com.pd.ScreenRecording.event.record_cmd;

public class RcmdResumeEvent {

    public static RcmdResumeEvent newInstance() {
        return new RcmdResumeEvent();
    }

    private RcmdResumeEvent() {
    }

}
