/*
 * Declares a screen recorder's contract: setData hands over the output path, MediaProjection,
 * encoder configs and a callback sink, then start, pause, resume and stop drive recording and
 * release frees it, with progress reported through RecordStatusCallbacks.
 */
package com.pd.ScreenRecording.services.recording_service;

import android.media.projection.MediaProjection;

import com.bratalia.screenrecord.library.recorder.ConfigAudioEncode;
import com.bratalia.screenrecord.library.recorder.ConfigVideoEncode;
import com.bratalia.screenrecord.library.recorder.ScreenRecorderManage;

public interface IRecord {

    void release();

    ScreenRecorderManage.RecordingState getRecordStatus();

    boolean setData(String videoPath, MediaProjection mediaProjection, ConfigVideoEncode videoEncodeConfig, ConfigAudioEncode audioEncodeConfig, RecordStatusCallbacks callbacks);

    void startRecord();

    void resumeRecord();

    void pauseRecord();

    void stopRecord();

    interface RecordStatusCallbacks {
        void onReady();

        void onError(Exception e);

        void onRecordStart();

        void onRecordPause();

        void onRecordResume();

        void onRecordStop();

        /**
         * Receives the elapsed time as display text rather than as a number.
         */
        void onRecordTime(String showTime);
    }
}
