package com.pd.ScreenRecording.biz.main.list.model;

import com.vallelia.screen.record.bean.VideoInfo;

/**
 * One row of the video list (copied from a VideoInfo by VideoListModel.convert): the same fields,
 * in an object of its own.
 */
public class VideoInfoVO extends VideoInfo {

    @Override
    public String toString() {
        return "VideoInfoVO{name='" + getName() + "', path='" + getPath() + "', duration=" + getDuration() + "}";
    }
}
