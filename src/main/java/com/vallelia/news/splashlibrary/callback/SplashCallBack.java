package com.vallelia.news.splashlibrary.callback;

/**
 * What the splash screen hears back from SplashView.
 */
public interface SplashCallBack {

    void onSuccess();

    void onFailed();

    void onSkip();

    void onClick();
}
