/*
 * Callbacks for each stage of a screen recording's life.
 */
package com.pd.ScreenRecording.services.floating_service;

public interface IRecordEvent {
    void onRecordReady();

    void onRecordStart();

    void onRecordPause();

    void onRecordResume();

    void onRecordStop();

    void onRecordError();
}
