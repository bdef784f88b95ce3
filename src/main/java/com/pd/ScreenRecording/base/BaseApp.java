package com.pd.ScreenRecording.base;

import android.app.Application;
import android.content.Context;

import androidx.lifecycle.ProcessLifecycleOwner;

import com.blankj.utilcode.util.Utils;
import com.pd.ScreenRecording.lifecycle.AppLifeCycleObserver;
import com.vallelia.news.splashlibrary.util.UMPostUtils;

/**
 * The application: keeps the application context and initialises the libraries.
 */
public class BaseApp extends Application {

    private static Context sContext;
    private static AppLifeCycleObserver sLifeCycleObserver;

    public static Context getContext() {
        return sContext;
    }

    /**
     * Registers the one AppLifeCycleObserver with the process lifecycle; later calls add nothing.
     */
    public static void initLifeCycle() {
        if (sLifeCycleObserver != null) {
            return;
        }
        sLifeCycleObserver = new AppLifeCycleObserver();
        ProcessLifecycleOwner.get().getLifecycle().addObserver(sLifeCycleObserver);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sContext = getApplicationContext();
        Utils.init(this);
        UMPostUtils.INSTANCE.init(this);
    }
}
