/*
 * Holds the media-permission request code and the intent extra keys for a returned result code and
 * its data.
 */
package com.pd.ScreenRecording.constants;

public class RecordConstants {
    private static final String TAG = "RecordConstants";
    public static final int MEDIA_PERMISSION_CODE = 44;
    public static final String REQUEST_INTENT_CODE = "intent_code";
    public static final String REQUEST_INTENT_DATA = "intent_data";

    private RecordConstants() {
    }
}
