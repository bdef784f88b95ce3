/*
 * Carries a single show flag, read with isShow. toString renders it as
 * ShowFloatBallEvent{show=true} or ShowFloatBallEvent{show=false} for logging.
 */
package com.pd.ScreenRecording.event.setting;

public class ShowFloatBallEvent {

    private boolean show;

    public static ShowFloatBallEvent newInstance(boolean show) {
        return new ShowFloatBallEvent(show);
    }

    private ShowFloatBallEvent(boolean show) {
        this.show = show;
    }

    public boolean isShow() {
        return show;
    }


    @Override
    public String toString() {
        return "ShowFloatBallEvent{" +
                "show=" + show +
                '}';
    }
}
