/*
 * Holds the text shown for features not yet available, and the web addresses of the feedback, user
 * agreement, privacy statement and about-us pages.
 */
package com.pd.ScreenRecording.constants;

public class GlobalConstants {
    /**
     * 功能未开放
     */
    public static final String UNAVAILABLE = "敬请期待";

    /**
     * 下面是网络路径
     */
    /*意见反馈*/
    public static final String FEEDBACK_URL = "https://support.example/products/feedback";

    /*用户协议*/
    public static final String USER_AGREEMENT_URL = "https://docs.example/l/user-agreement";

    /*隐私声明*/
    public static final String PRIVACY_STATEMENT_URL = "https://docs.example/l/privacy-statement";

    /*关于我们*/
    public static final String ABOUT_US_URL = "https://docs.example/l/about-us";
}
