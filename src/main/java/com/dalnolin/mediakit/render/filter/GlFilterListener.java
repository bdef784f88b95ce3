package com.dalnolin.mediakit.render.filter;

/**
 * Result of a MediaKit transcoding; MediaKit calls it on the main thread.
 */
public interface GlFilterListener {
    /**
     * @param progress in [0.0, 1.0], or negative when unknown.
     */
    void onProgress(double progress);

    void onCompleted();

    void onCanceled();

    void onFailed(Exception e);
}
