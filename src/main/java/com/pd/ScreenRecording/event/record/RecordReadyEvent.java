/*
 * Holds a recorder state for the ready notice and exposes it through getState. Instances come only
 * from newInstance.
 */
package com.pd.ScreenRecording.event.record;

import com.bratalia.screenrecord.library.recorder.ScreenRecorderManage;

public class RecordReadyEvent {


    private ScreenRecorderManage.RecordingState mState;

    public static RecordReadyEvent newInstance(ScreenRecorderManage.RecordingState state) {
        return new RecordReadyEvent(state);
    }

    private RecordReadyEvent(ScreenRecorderManage.RecordingState state) {
        this.mState = state;
    }

    public ScreenRecorderManage.RecordingState getState() {
        return mState;
    }
}
