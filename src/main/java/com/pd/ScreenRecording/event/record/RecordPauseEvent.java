/*
 * Wraps the recorder state reported for a pause, with no setter. The private constructor leaves
 * newInstance as the only way to build one.
 */
package com.pd.ScreenRecording.event.record;

import com.bratalia.screenrecord.library.recorder.ScreenRecorderManage;

public class RecordPauseEvent {


    private ScreenRecorderManage.RecordingState mState;

    public static RecordPauseEvent newInstance(ScreenRecorderManage.RecordingState state) {
        return new RecordPauseEvent(state);
    }

    private RecordPauseEvent(ScreenRecorderManage.RecordingState state) {
        mState = state;
    }

    public ScreenRecorderManage.RecordingState getState() {
        return mState;
    }
}
