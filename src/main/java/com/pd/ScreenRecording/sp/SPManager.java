/*
 * Stores the screen recorder's user options and a few app flags in named SharedPreferences stores
 * through the SPUtils library, exposed as the single enum constant INSTANCE. Recording options go
 * to SP_RECORD, advanced options to SP_MORE_SETTING, usage flags to SP_LAST_USE, and the remaining
 * two values to SP_FOREGROUND and sp_settings. Each accessor looks up its store by name on every
 * call, so the enum holds no state of its own and calls may come in any order.
 */
package com.pd.ScreenRecording.sp;

import com.blankj.utilcode.util.SPUtils;

public enum SPManager {

    /**
     * The only instance, so every caller reads and writes through the same accessors and store
     * names.
     */
    INSTANCE;

    /**
     * Callers may use the returned SPUtils directly for keys that have no typed accessor here.
     */
    public SPUtils getRecordSP(){
        return SPUtils.getInstance(Constants.SP_RECORD);
    }

    public SPUtils getSettingSP(){
        return SPUtils.getInstance(Constants.SP_MORE_SETTING);
    }

    public SPUtils getLastUseSP(){
        return SPUtils.getInstance(Constants.SP_LAST_USE);
    }

    /**
     * The SP_FOREGROUND file, where the fetch-ad time lives.
     */
    public SPUtils getForegroundSP(){
        return SPUtils.getInstance(Constants.SP_FOREGROUND);
    }

    /**
     * Uses the single-argument getBoolean, so a key never written reads as false and the float
     * button starts hidden.
     */
    public boolean showFloatButton(){
        return getRecordSP().getBoolean(Constants.KEY_SHOW_FLOAT_BTN);
    }

    public void setShowFloatButton(boolean show){
        getRecordSP().put(Constants.KEY_SHOW_FLOAT_BTN, show);
    }

    /**
     * Values written here are compared against the orientation constants below, so only those
     * exact strings are expected in the store.
     */
    public String recordOrientation(){
        return getRecordSP().getString(Constants.KEY_RECORD_ORIENTATION);
    }

    public void setRecordOrientation(String value){
        getRecordSP().put(Constants.KEY_RECORD_ORIENTATION, value);
    }

    public String recordResolution(){
        return getRecordSP().getString(Constants.KEY_RECORD_RESOLUTION);
    }

    public void setRecordResolution(String value){
        getRecordSP().put(Constants.KEY_RECORD_RESOLUTION, value);
    }

    public boolean recordCanvas(){
        return getRecordSP().getBoolean(Constants.KEY_RECORD_CANVAS);
    }

    public void setRecordCanvas(boolean value){
        getRecordSP().put(Constants.KEY_RECORD_CANVAS, value);
    }

    public boolean frontCamera(){
        return getRecordSP().getBoolean(Constants.KEY_RECORD_FRONT_CAMERA);
    }

    public void setFrontCamera(boolean value){
        getRecordSP().put(Constants.KEY_RECORD_FRONT_CAMERA, value);
    }

    public boolean openMic(){
        return getRecordSP().getBoolean(Constants.KEY_RECORD_MIC);
    }

    public void setOpenMic(boolean value){
        getRecordSP().put(Constants.KEY_RECORD_MIC, value);
    }

    public String frameSetting(){
        return getSettingSP().getString(Constants.KEY_SETTING_FRAME);
    }

    public void setFrameSetting(String value){
        getSettingSP().put(Constants.KEY_SETTING_FRAME, value);
    }

    /**
     * Because the setter below accepts just one value, this returns either the no-limit constant
     * or whatever the store held before.
     */
    public String maxRecordTime(){
        return getSettingSP().getString(Constants.KEY_SETTING_MAX_TIME);
    }

    /**
     * Any value other than VALUE_SETTING_MAX_TIME_NO_LIMIT is silently dropped, so
     * setMaxRecordTime("30") leaves the stored value unchanged; value must not be null, since
     * equals is called on it.
     */
    public void setMaxRecordTime(String value){
        //限制只能写不限制
        if (!value.equals(Constants.VALUE_SETTING_MAX_TIME_NO_LIMIT)){
            return;
        }
        // Reached only for the no-limit constant, which is then persisted.
        getSettingSP().put(Constants.KEY_SETTING_MAX_TIME, value);
    }

    public String countdown(){
        return getSettingSP().getString(Constants.KEY_SETTING_CD);
    }

    public void setCountdown(String value){
        getSettingSP().put(Constants.KEY_SETTING_CD, value);
    }

    public boolean screenOffRecord(){
        return getSettingSP().getBoolean(Constants.KEY_SETTING_SCREEN_OFF_RECORD);
    }

    public void setScreenOffRecord(boolean value){
        getSettingSP().put(Constants.KEY_SETTING_SCREEN_OFF_RECORD, value);
    }

    public boolean shakeStopRecord(){
        return getSettingSP().getBoolean(Constants.KEY_SETTING_SHAKE_STOP);
    }

    public void setShakeStopRecord(boolean value){
        getSettingSP().put(Constants.KEY_SETTING_SHAKE_STOP, value);
    }

    /**
     * Defaults to 0 when nothing has been stored, which callers can treat as no earlier use.
     */
    public long lastUseTime(){
        return getLastUseSP().getLong(Constants.KEY_LAST_TIME, 0L);
    }

    public void setLastUseTime(long value){
        getLastUseSP().put(Constants.KEY_LAST_TIME, value);
    }

    /**
     * Explicit default of false keeps the agreement unaccepted until setAgreement(true) is called.
     */
    public boolean agreement(){
        return getLastUseSP().getBoolean(Constants.KEY_AGREEMENT_READED, false);
    }

    public void setAgreement(boolean value){
        getLastUseSP().put(Constants.KEY_AGREEMENT_READED, value);
    }

    /**
     * Opens SP_FOREGROUND by name instead of through getForegroundSP, but it is the same store, so
     * both routes see the same value.
     */
    public void setFetchADTime(long value){
        SPUtils.getInstance(Constants.SP_FOREGROUND).put(Constants.KEY_FETCH_AD_TIME, value);
    }

    /**
     * Returns 0 until a time has been saved, so a first comparison against the current time sees
     * the largest possible gap.
     */
    public long getFetchADTime(){
        return SPUtils.getInstance(Constants.SP_FOREGROUND).getLong(Constants.KEY_FETCH_AD_TIME, 0L);
    }

    /**
     * Writes to the lowercase sp_settings store, a different file from SP_MORE_SETTING that no
     * getXxxSP method returns.
     */
    public void setLocationPermissionDenied(boolean value){
        SPUtils.getInstance(Constants.SP_SETTINGS).put(Constants.KEY_DENIED_LOCATION_PERMISSION, value);
    }

    public boolean getLocationPermissionDenied(){
        return SPUtils.getInstance(Constants.SP_SETTINGS).getBoolean(Constants.KEY_DENIED_LOCATION_PERMISSION, false);
    }

    /**
     * 常量
     */
    public static class Constants {

        /**
         * Store names passed to SPUtils.getInstance; changing one points reads at a new, empty
         * store and orphans the saved data.
         */
        public static final String SP_RECORD = "SP_RECORD";
        public static final String SP_MORE_SETTING = "SP_MORE_SETTING";
        public static final String SP_LAST_USE = "SP_LAST_USE";
        public static final String SP_FOREGROUND = "SP_FOREGROUND";
        /**
         * Differs in case and wording from the other store names, so it must not be merged with
         * SP_MORE_SETTING without moving its data.
         */
        public static final String SP_SETTINGS = "sp_settings";


        /**
         * Key strings are persisted, so renaming one loses values already saved under the old key.
         */
        public static final String KEY_SHOW_FLOAT_BTN = "key_show_float_btn";

        /**
         * Boolean pairs name the two states a caller can pass to the matching setter.
         */
        public static final boolean VALUE_SHOW_FLOAT_BTN_TRUE = true;
        public static final boolean VALUE_SHOW_FLOAT_BTN_FALSE = false;

        public static final String KEY_RECORD_ORIENTATION = "key_record_orientation";

        /**
         * The stored values are the literal display strings, so matching is exact string equality
         * and a reworded label no longer matches saved data.
         */
        public static final String VALUE_RECORD_ORIENTATION_PORTRAIT = "竖向";
        public static final String VALUE_RECORD_ORIENTATION_LANDSCAPE = "横向";
        public static final String VALUE_RECORD_ORIENTATION_AUTO = "自动";

        public static final String KEY_RECORD_RESOLUTION = "key_record_resolution";

        /**
         * Resolution labels are stored as written, including the capital K in the 2K value.
         */
        public static final String VALUE_RECORD_RESOLUTION_720 = "720p";
        public static final String VALUE_RECORD_RESOLUTION_1080 = "1080p";
        public static final String VALUE_RECORD_RESOLUTION_2k = "2K";

        public static final String KEY_RECORD_CANVAS = "key_record_canvas";

        public static final boolean VALUE_RECORD_CANVAS_TRUE = true;
        public static final boolean VALUE_RECORD_CANVAS_FALSE = false;

        public static final String KEY_RECORD_FRONT_CAMERA = "key_front_camera";

        public static final boolean VALUE_RECORD_FRONT_CAMERA_TRUE = true;
        public static final boolean VALUE_RECORD_FRONT_CAMERA_FALSE = false;

        public static final String KEY_RECORD_MIC = "key_record_mic";

        public static final boolean VALUE_RECORD_MIC_TRUE = true;
        public static final boolean VALUE_RECORD_MIC_FALSE = false;

        public static final String KEY_SETTING_FRAME = "key_setting_frame";

        /**
         * The 30fps value carries extra text after the number, so code that parses the frame rate
         * must strip more than the fps suffix.
         */
        public static final String VALUE_SETTING_FRAME_20 = "20fps";
        public static final String VALUE_SETTING_FRAME_25 = "25fps";
        public static final String VALUE_SETTING_FRAME_30 = "30fps推荐";
        public static final String VALUE_SETTING_FRAME_40 = "40fps";
        public static final String VALUE_SETTING_FRAME_50 = "50fps";
        public static final String VALUE_SETTING_FRAME_60 = "60fps";

        public static final String KEY_SETTING_MAX_TIME = "key_setting_max_time";

        /**
         * The one value setMaxRecordTime will accept.
         */
        public static final String VALUE_SETTING_MAX_TIME_NO_LIMIT = "不限制";

        public static final String KEY_SETTING_CD = "key_setting_cd";

        /**
         * The first countdown value turns the countdown off; the others pair a number of seconds
         * with a unit suffix.
         */
        public static final String VALUE_SETTING_CD_0 = "关闭";
        public static final String VALUE_SETTING_CD_3 = "3秒";
        public static final String VALUE_SETTING_CD_5 = "5秒";
        public static final String VALUE_SETTING_CD_10 = "10秒";

        public static final String KEY_SETTING_SCREEN_OFF_RECORD = "key_setting_screen_off_record";

        public static final boolean VALUE_SETTING_SCREEN_OFF_RECORD_ON = true;
        public static final boolean VALUE_SETTING_SCREEN_OFF_RECORD_OFF = false;

        public static final String KEY_SETTING_SHAKE_STOP = "key_setting_shake_stop";

        public static final boolean VALUE_SETTING_SHAKE_STOP_ON = true;
        public static final boolean VALUE_SETTING_SHAKE_STOP_OFF = false;

        /**
         * Read and written as a long in SP_LAST_USE, not as a string.
         */
        public static final String KEY_LAST_TIME = "key_last_time";

        public static final String KEY_AGREEMENT_READED = "key_agreement_readed";

        public static final String KEY_FETCH_AD_TIME = "key_fetch_ad_time";

        public static final String KEY_DENIED_LOCATION_PERMISSION = "key_denied_location_permission";

    }
}
