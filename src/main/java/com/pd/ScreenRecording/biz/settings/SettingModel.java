/*
 * Holds only a log tag constant, with no fields, state or methods.
 */
package com.pd.ScreenRecording.biz.settings;

public class SettingModel {

    private static final String TAG = "SettingModel";
}
