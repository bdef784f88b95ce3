/*
 * Holds the app, splash, banner and new-banner slot identifiers for ads; the private constructor
 * keeps it from being instantiated.
 */
package com.pd.ScreenRecording.constants;

public class ADConstants {
    /**
     * 头条广告
     */
    public static final String TT_APP_ID = "YOUR_TT_APP_ID";
    public static final String TT_SPLASH_ID = "YOUR_TT_SPLASH_ID";
    public static final String TT_BANNER_ID = "YOUR_TT_BANNER_ID";
    public static final String TT_NEW_BANNER_ID = "YOUR_TT_NEW_BANNER_ID";

    private ADConstants() {
    }
}
