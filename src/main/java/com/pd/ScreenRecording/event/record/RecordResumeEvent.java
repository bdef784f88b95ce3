/*
 * Wraps the recorder state for a resume notice; the state is fixed at construction, because
 * newInstance is the only entry point.
 */
package com.pd.ScreenRecording.event.record;

import com.bratalia.screenrecord.library.recorder.ScreenRecorderManage;

public class RecordResumeEvent {


    private ScreenRecorderManage.RecordingState mState;


    public static RecordResumeEvent newInstance(ScreenRecorderManage.RecordingState state) {
        return new RecordResumeEvent(state);
    }

    private RecordResumeEvent(ScreenRecorderManage.RecordingState state) {
        this.mState = state;
    }

    public ScreenRecorderManage.RecordingState getState() {
        return mState;
    }
}
