/*
 * Field-less request marker, distinguished only by its class.
 */
package com.pd.ScreenRecording.event.video_list;

public class GetImgListEvent {

    public static GetImgListEvent newInstance() {
        return new GetImgListEvent();
    }

    private GetImgListEvent() {
    }
}
