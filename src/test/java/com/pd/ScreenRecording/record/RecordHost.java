package com.pd.ScreenRecording.record;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.compat.Compatibility;
import android.content.Context;
import android.content.Intent;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.projection.IMediaProjection;
import android.os.Binder;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.blankj.utilcode.util.SPUtils;
import com.pd.ScreenRecording.R;
import com.pd.ScreenRecording.biz.main.record.RecordFrag;
import com.pd.ScreenRecording.services.recording_service.RecordingService;
import com.pd.ScreenRecording.sp.SPManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The phone's part of the recording tests (codecs, consent token, windows) and shared steps. */
public final class RecordHost {

    private RecordHost() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** SPUtils files outlive a test's application. */
    static void clearPrefs() {
        SPUtils.getInstance(SPManager.Constants.SP_RECORD).clear();
        SPUtils.getInstance(SPManager.Constants.SP_MORE_SETTING).clear();
    }

    /**
     * MediaProjection asks for a registered callback only from target API 34 (change 269849258);
     * the app targets 29, but Robolectric enables every change: switch it off as the phone would.
     */
    static void projectionAsTargetSdk() {
        Compatibility.setBehaviorChangeDelegate(new Compatibility.BehaviorChangeDelegate() {
            @Override
            public boolean isChangeEnabled(long changeId) {
                return changeId != 269849258L;
            }
        });
    }

    /** An AVC and an AAC encoder, as a phone lists them. */
    static void addEncoders() {
        ShadowMediaCodecList.reset();
        MediaFormat video = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1920);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.avc.encoder")
                .setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(video).setIsEncoder(true)
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface})
                        .build())
                .build());
        MediaFormat audio = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 1);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.aac.encoder")
                .setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(audio).setIsEncoder(true).build())
                .build());
    }

    /**
     * The result intent of a granted capture consent: the system puts a projection token in it.
     * The fake token accepts every call.
     */
    static Intent consentData() {
        IMediaProjection token = (IMediaProjection) Proxy.newProxyInstance(
                IMediaProjection.class.getClassLoader(), new Class<?>[]{IMediaProjection.class},
                (proxy, method, args) -> {
                    Class<?> type = method.getReturnType();
                    if (type == boolean.class) return true;
                    if (type == int.class) return 0;
                    if (type == long.class) return 0L;
                    return null;
                });
        Binder binder = new Binder();
        binder.attachInterface(token, IMediaProjection.class.getName());
        Intent data = new Intent();
        data.putExtra("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", binder);
        return data;
    }

    /** Overlay windows now on screen with this title. */
    static List<View> windows(String title) {
        WindowManager wm = (WindowManager) app().getSystemService(Context.WINDOW_SERVICE);
        ShadowWindowManagerImpl shadow = (ShadowWindowManagerImpl) shadowOf(wm);
        List<View> found = new ArrayList<>();
        for (View v : shadow.getViews()) {
            if (title.contentEquals(((WindowManager.LayoutParams) v.getLayoutParams()).getTitle())) {
                found.add(v);
            }
        }
        return found;
    }

    /** The next service start whose action is this one (earlier ones are skipped). */
    static Intent nextService(String action) {
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            if (action.equals(intent.getAction())) return intent;
        }
        throw new AssertionError("service not started with " + action);
    }

    /**
     * Hands RecordingService (the running one, or a new one when null) a granted consent, as
     * CapturePermissionAct does; with no countdown set the recorder runs at once.
     */
    static ServiceController<RecordingService> recordWithConsent(ServiceController<RecordingService> running) {
        RecordingService.actionStart(app(), RecordingService.SCREEN_RECORDING_START, consentData(),
                Activity.RESULT_OK);
        Intent start = nextService(RecordingService.SCREEN_RECORDING_START);
        ServiceController<RecordingService> service = running != null ? running.withIntent(start)
                : Robolectric.buildService(RecordingService.class, start).create();
        service.startCommand(0, 1);
        idle(0);
        return service;
    }

    /** RecordFrag shown in a plain activity. */
    static ActivityController<AppCompatActivity> showRecordFrag() {
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        controller.get().setTheme(R.style.AppTheme);
        controller.setup();
        controller.get().getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, RecordFrag.newInstance()).commitNow();
        idle(0);
        return controller;
    }

    /** Records every event posted on the default bus while registered. */
    public static class Events {
        final List<Object> posted = new ArrayList<>();

        Events() {
            EventBus.getDefault().register(this);
        }

        @Subscribe
        public void onEvent(Object event) {
            posted.add(event);
        }

        <T> List<T> of(Class<T> type) {
            List<T> list = new ArrayList<>();
            for (Object e : posted) if (type.isInstance(e)) list.add(type.cast(e));
            return list;
        }

        void close() {
            EventBus.getDefault().unregister(this);
        }
    }
}
