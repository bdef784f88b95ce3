package com.pd.ScreenRecording.biz.main.list.model;

/**
 * One row of the video list (copied from a VideoInfo by VideoListModel.convert).
 */
public class VideoInfoVO {
    private String name;
    private String album;
    private String artist;
    private String displayName;
    private String mimeType;
    private String path;
    /** Size in bytes. */
    private long size;
    /** Duration in ms. */
    private long duration;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAlbum() {
        return album;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    @Override
    public String toString() {
        return "VideoInfoVO{name='" + name + "', path='" + path + "', duration=" + duration + "}";
    }
}
