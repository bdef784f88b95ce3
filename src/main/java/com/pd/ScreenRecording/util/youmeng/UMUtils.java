/*
 * Sends usage events to the MobclickAgent analytics API through one shared instance. getInstance
 * must run before funcNum or pagesNum, because it stores the Context that those calls pass on, and
 * each later call replaces that Context with the newest one.
 */
package com.pd.ScreenRecording.util.youmeng;

import android.content.Context;

import com.pd.ScreenRecording.constants.UMConstants;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

public class UMUtils {
    private static UMUtils um;
    private static HashMap<String, String> map = new HashMap<>();
    private static Context context;
    public synchronized static UMUtils getInstance(Context context){
        map.clear();
        UMUtils.context = context;
        if (um == null) {
            um = new UMUtils();
            return um;
        }
        return um;
    }
    /**
     * 功能使用次数统计
     */
    public void funcNum(Map<String, String> keyValue){
        // The caller's map goes through as the event's attributes under the shared function-usage
        // event ID.
        MobclickAgent.onEvent (context,UMConstants.FUNCTION_NUM,keyValue);
    }
    /**
     * 页面统计
     */
    public void pagesNum(Map<String, String> keyValue){
        MobclickAgent.onEvent (context,UMConstants.PAGES_NUM,keyValue);
    }
}
