/*
 * Carries the recorder state for an error. The private constructor forces creation through
 * newInstance, and there is no setter afterwards.
 */
package com.pd.ScreenRecording.event.record;

import com.bratalia.screenrecord.library.recorder.ScreenRecorderManage;

public class RecordErrorEvent {


    private ScreenRecorderManage.RecordingState mState;

    public static RecordErrorEvent newInstance(ScreenRecorderManage.RecordingState state) {
        return new RecordErrorEvent(state);
    }

    private RecordErrorEvent(ScreenRecorderManage.RecordingState state) {
        mState = state;
    }

    public ScreenRecorderManage.RecordingState getState() {
        return mState;
    }
}
