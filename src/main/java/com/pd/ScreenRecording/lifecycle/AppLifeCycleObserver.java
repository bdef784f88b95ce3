/*
 * Records when the observed owner last stopped and, on the next start, opens the splash screen if
 * the owner was away longer than the configured interval and no recording is running. onCreate and
 * onStop stamp the time, and onStart measures the gap against the interval that FetchAdService
 * stores.
 */
package com.pd.ScreenRecording.lifecycle;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.pd.ScreenRecording.base.BaseApp;
import com.pd.ScreenRecording.biz.splash.SplashAct;
import com.pd.ScreenRecording.services.recording_service.RecordingService;
import com.pd.ScreenRecording.sp.SPManager;
import com.bratalia.screenrecord.library.recorder.ScreenRecorderManage;

public class AppLifeCycleObserver implements DefaultLifecycleObserver {

    public interface ForegroundListener {

    }

    private static final String TAG = "AppLifeCycleObserver";
    /**
     * Wall-clock milliseconds of the last onStop, or of onCreate before any stop.
     */
    private long mLastBackgroundTS;

    @Override
    public void onCreate(@NonNull LifecycleOwner owner) {
        Log.d(TAG, "onCreate: ");
        mLastBackgroundTS = System.currentTimeMillis();

    }

    @Override
    public void onStart(@NonNull LifecycleOwner owner) {
        Log.d(TAG, "onStart: " + owner.getClass().getSimpleName());

        final long ts = System.currentTimeMillis();
        final long dTS = ts - mLastBackgroundTS;
        final long configTime = SPManager.INSTANCE.getFetchADTime(); //单位是S

        Log.d(TAG, "onStart: 后台停留时长: " + dTS + " configTime: " + configTime);

        // The interval is in seconds, so it is scaled to milliseconds: 30 gives 30000. A 45000 ms
        // gap triggers the splash, while exactly 30000 does not.
        if (dTS > configTime * 1000) {
            // Only the RECORDING state suppresses the splash; paused or stopped states still allow
            // it.
            if (RecordingService.getRecordingState() != ScreenRecorderManage.RecordingState.RECORDING) {
                SplashAct.actionStart(BaseApp.getContext(), true);
            }
        }
    }

    @Override
    public void onResume(@NonNull LifecycleOwner owner) {
        Log.d(TAG, "onResume: ");
    }

    @Override
    public void onPause(@NonNull LifecycleOwner owner) {
        Log.d(TAG, "onPause: ");
    }

    @Override
    public void onStop(@NonNull LifecycleOwner owner) {
        Log.d(TAG, "onStop: " + owner.getClass().getSimpleName());
        mLastBackgroundTS = System.currentTimeMillis();
    }

    @Override
    public void onDestroy(@NonNull LifecycleOwner owner) {
        Log.d(TAG, "onDestroy: ");
    }
}
