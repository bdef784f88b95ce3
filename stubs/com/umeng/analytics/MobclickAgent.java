/*
 * Replaces Umeng's agent, which records and uploads events, with plain debug logging; an event
 * with a map is logged as its id followed by the map's toString, e.g. "onEvent: pages_num
 * {SheZhiYe=进入}".
 */
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Stand-in for the Umeng analytics SDK's MobclickAgent (not served by any registry here).
 * Each call is written to the log under the tag "MobclickAgent"; nothing is sent anywhere.
 */
public class MobclickAgent {

    private static final String TAG = "MobclickAgent";

    public enum PageMode {
        AUTO,
        MANUAL
    }

    private MobclickAgent() {
    }

    public static void setPageCollectionMode(PageMode mode) {
        Log.d(TAG, "setPageCollectionMode: " + mode);
    }

    public static void onEvent(Context context, String eventId) {
        Log.d(TAG, "onEvent: " + eventId);
    }

    public static void onEvent(Context context, String eventId, Map<String, String> map) {
        Log.d(TAG, "onEvent: " + eventId + " " + map);
    }

    public static void onPageStart(String pageName) {
        Log.d(TAG, "onPageStart: " + pageName);
    }

    public static void onPageEnd(String pageName) {
        Log.d(TAG, "onPageEnd: " + pageName);
    }

    public static void onResume(Context context) {
        Log.d(TAG, "onResume");
    }

    public static void onPause(Context context) {
        Log.d(TAG, "onPause");
    }

    public static void onKillProcess(Context context) {
        Log.d(TAG, "onKillProcess");
    }

    public static void reportError(Context context, String error) {
        Log.d(TAG, "reportError: " + error);
    }

    public static void reportError(Context context, Throwable error) {
        Log.d(TAG, "reportError: " + Log.getStackTraceString(error));
    }
}
