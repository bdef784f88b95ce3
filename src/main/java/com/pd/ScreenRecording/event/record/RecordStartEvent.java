/*
 * Start notification with a public DEFAULT_STATE of RECORDING. newInstance stores the caller's
 * state in place of that default.
 */
package com.pd.ScreenRecording.event.record;

import com.bratalia.screenrecord.library.recorder.ScreenRecorderManage;

public class RecordStartEvent {

    public static final ScreenRecorderManage.RecordingState DEFAULT_STATE = ScreenRecorderManage.RecordingState.RECORDING;

    /**
     * The constructor replaces this initializer with whatever it receives, including null.
     */
    private ScreenRecorderManage.RecordingState mState = DEFAULT_STATE;


    /***************
     *
     * 创建静态对象
     *
     **************/
    public static RecordStartEvent newInstance(ScreenRecorderManage.RecordingState state) {
        return new RecordStartEvent(state);
    }

    private RecordStartEvent(ScreenRecorderManage.RecordingState state) {
        mState = state;
    }


    /***************
     *
     * getter
     *
     ***********/
    public static ScreenRecorderManage.RecordingState getDefaultState() {
        return DEFAULT_STATE;
    }
}
