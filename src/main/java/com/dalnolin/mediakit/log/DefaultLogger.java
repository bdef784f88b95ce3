/*
 * Sends each Logger level to the matching android.util.Log call under the given tag: debug to
 * Log.d, warning to Log.w and error to Log.e, passing the throwable along.
 */
package com.dalnolin.mediakit.log;

import android.util.Log;

/**
 * Writes to android.util.Log.
 */
public class DefaultLogger implements Logger {
    @Override
    public void debug(String tag, String message) {
        Log.d(tag, message);
    }

    @Override
    public void warning(String tag, String message, Throwable error) {
        Log.w(tag, message, error);
    }

    @Override
    public void error(String tag, String message, Throwable error) {
        Log.e(tag, message, error);
    }
}
