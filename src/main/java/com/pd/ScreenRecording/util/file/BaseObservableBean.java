package com.pd.ScreenRecording.util.file;

/**
 * Base of the media beans that the file scans return (see AVFileUtil.getVideos).
 */
public abstract class BaseObservableBean {
}
