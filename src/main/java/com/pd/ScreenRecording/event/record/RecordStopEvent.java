/*
 * Stop notification carrying a recorder state; the private DEFAULT_STATE of STOPPED is only the
 * field's starting value.
 */
package com.pd.ScreenRecording.event.record;

import com.bratalia.screenrecord.library.recorder.ScreenRecorderManage;

public class RecordStopEvent {

    private static final ScreenRecorderManage.RecordingState DEFAULT_STATE = ScreenRecorderManage.RecordingState.STOPPED;

    /**
     * The constructor always overwrites this initializer, so getState returns exactly the value
     * passed to newInstance, null included.
     */
    private ScreenRecorderManage.RecordingState mState = DEFAULT_STATE;


    /***************
     *
     * 创建静态对象
     *
     **************/
    public static RecordStopEvent newInstance(ScreenRecorderManage.RecordingState state) {
        return new RecordStopEvent(state);
    }

    private RecordStopEvent(ScreenRecorderManage.RecordingState state) {
        mState = state;
    }


    /***************
     *
     * getter
     *
     ***********/
    public ScreenRecorderManage.RecordingState getState() {
        return mState;
    }
}
