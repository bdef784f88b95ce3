/*
 * Empty request object whose type alone is the message.
 */
package com.pd.ScreenRecording.event.video_list;

public class GetVideoListEvent {

    public static GetVideoListEvent newInstance() {
        return new GetVideoListEvent();
    }

    private GetVideoListEvent() {
    }
}
