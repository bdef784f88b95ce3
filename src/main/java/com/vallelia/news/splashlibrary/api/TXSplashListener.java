package com.vallelia.news.splashlibrary.api;

/**
 * Outcome of a Tencent splash ad load, as TX_Splash reports it.
 */
public interface TXSplashListener {

    void onDismissed();

    void onFailed(String code, String msg);

    void onPresent();

    void onClick();
}
