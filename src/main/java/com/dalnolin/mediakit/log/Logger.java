package com.dalnolin.mediakit.log;

/**
 * Logging sink of the media kit.
 */
public interface Logger {
    void debug(String tag, String message);

    void warning(String tag, String message, Throwable error);

    void error(String tag, String message, Throwable error);
}
