/*
 * Empty command type: the class itself is the whole message.
 */
package com.pd.ScreenRecording.event.record_cmd;

public class RcmdScreenshotEvent {


    public static RcmdScreenshotEvent newInstance() {
        return new RcmdScreenshotEvent();
    }

    private RcmdScreenshotEvent() {
    }

}
