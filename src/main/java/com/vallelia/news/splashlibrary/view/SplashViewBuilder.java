/*
 * Gathers the splash ad settings through chained setters, each storing one value and returning the
 * same builder, then create() passes the builder itself to the SplashView constructor. The fields
 * are package-private, so SplashView in this package can read them directly. No setter checks its
 * value, and a setter left uncalled leaves its field null or false.
 */
package com.vallelia.news.splashlibrary.view;

import android.app.Activity;
import android.view.ViewGroup;

import com.vallelia.news.splashlibrary.callback.SplashCallBack;

/**
 * Collects the splash ad settings and makes the SplashView.
 */
public class SplashViewBuilder {

    final Activity activity;
    ViewGroup viewGroup;
    String appId;
    String posId;
    boolean fullShow;
    SplashCallBack callBack;

    public SplashViewBuilder(Activity activity) {
        this.activity = activity;
    }

    public SplashViewBuilder setViewGroup(ViewGroup viewGroup) {
        this.viewGroup = viewGroup;
        return this;
    }

    public SplashViewBuilder setTtAppId(String appId) {
        this.appId = appId;
        return this;
    }

    public SplashViewBuilder setTtNativePosID(String posId) {
        this.posId = posId;
        return this;
    }

    public SplashViewBuilder setIsFullShow(boolean fullShow) {
        this.fullShow = fullShow;
        return this;
    }

    public SplashViewBuilder setCallBack(SplashCallBack callBack) {
        this.callBack = callBack;
        return this;
    }

    public SplashView create() {
        return new SplashView(this);
    }
}
