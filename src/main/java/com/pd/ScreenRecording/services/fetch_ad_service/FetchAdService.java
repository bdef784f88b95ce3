/*
 * Fetches a remote JSON config and stores its screen-recording value as the interval
 * AppLifeCycleObserver waits before reopening the splash screen. actionStart sends the start
 * intent, and onStartCommand calls requestApi. requestApi builds a Retrofit client with Gson
 * conversion and RxJava3 call adaptation, runs the request on the IO scheduler and delivers the
 * result on the main thread. Whether the request succeeds or fails, the callback stops the
 * service.
 */
package com.pd.ScreenRecording.services.fetch_ad_service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.pd.ScreenRecording.services.fetch_ad_service.bo.FetchADBO;
import com.pd.ScreenRecording.sp.SPManager;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.annotations.NonNull;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;

public class FetchAdService extends Service {
    private static final String TAG = "FetchAdService";

    /**
     * Retrofit 请求
     */
    private interface FetchADConfigService {
        @GET("json/conf.json")
        Observable<FetchADBO> getADConfig();
    }


    public static void actionStart(Context context) {
        Intent intent = new Intent(context, FetchAdService.class);
        context.startService(intent);
    }

    public FetchAdService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Every start intent triggers a new request, even one already in flight. Returning the
     * superclass value keeps the platform's default start mode.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        requestApi();
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * No client is kept between calls, so each request builds its own Retrofit instance and
     * service proxy.
     */
    private void requestApi() {
        Retrofit retrofit = new Retrofit
                .Builder()
                .baseUrl("http://config.example/")
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava3CallAdapterFactory.create())
                .build();

        FetchADConfigService fetchADConfigService = retrofit.create(FetchADConfigService.class);
        Observable<FetchADBO> fetchADBOObservable = fetchADConfigService.getADConfig();
        fetchADBOObservable
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<FetchADBO>() {
                    @Override
                    public void onSubscribe(@NonNull Disposable d) {
                    }

                    @Override
                    public void onNext(@NonNull FetchADBO fetchADBO) {
                        Log.d(TAG, "onNext: " + fetchADBO);
                        SPManager.INSTANCE.setFetchADTime(fetchADBO.getData().getScreenRecording());
                        stopSelf();
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                        Log.d(TAG, "onError: " + e.getLocalizedMessage());
                        stopSelf();
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
