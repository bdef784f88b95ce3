/*
 * Carries a recording-time text that getText returns unchanged; instances are created only through
 * newInstance.
 */
package com.pd.ScreenRecording.event.record;

public class RecordTimeEvent {

    private String mText;

    public static RecordTimeEvent newInstance(String text) {
        return new RecordTimeEvent(text);
    }

    private RecordTimeEvent(String text) {
        mText = text;
    }

    public String getText() {
        return mText;
    }

}
