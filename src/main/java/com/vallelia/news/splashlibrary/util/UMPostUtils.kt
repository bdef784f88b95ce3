/*
 * Wraps the Umeng analytics SDK in one singleton, so callers report page views, lifecycle resumes
 * and pauses, custom events and errors through it. One of the two init overloads should run first.
 * The one-argument overload also switches page tracking to manual mode, so screens are recorded
 * only through onPageStart/onPageEnd or the fragment helpers. setDebugLog turns on SDK logging and
 * also sets a local flag that makes the event methods echo their payload to Logcat.
 */
package com.vallelia.news.splashlibrary.util

import android.content.Context
import android.util.Log
import com.umeng.analytics.MobclickAgent
import com.umeng.commonsdk.UMConfigure

object UMPostUtils {

    private val tag: String = "MobclickAgent"


    /**
     * Read only by the event methods and changed only by setDebugLog; it starts off false.
     */
    private var debugLog: Boolean = false


    fun init(application: Context){
        // 通用统计SDK参数初始化
        UMConfigure.init(application, 1, null)
        UMConfigure.setProcessEvent(true)

        //禁止默认的页面统计方式，这将禁止所有Activity页面统计
        MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.MANUAL)

    }

    /**
     * Unlike the one-argument overload, this passes appkey and channel in code and leaves page
     * collection mode and process events as they were.
     */
    fun init(application: Context, appkey: String, channel: String){
        UMConfigure.init(
                application, //传入当前应用的Application Context
                appkey, // appkey, sdk通过appkey获取媒体名称和渠道名称
                channel, // 渠道名称, SDK内部将渠道名称处理后进行统计，appkey和渠道的值均不能为空
                1,
                null)
    }


    fun setEncryptEnabled() {
        UMConfigure.setEncryptEnabled(true)
    }

    fun setDebugLog(showLog: Boolean) {
        UMConfigure.setLogEnabled(showLog)
        this.debugLog = showLog
    }

    fun onPageStart(pageName: String){
        MobclickAgent.onPageStart(pageName)
    }

    fun onPageEnd(pageName: String){
        MobclickAgent.onPageEnd(pageName)
    }

    /**
     * Pairs a named page start with a session resume; onFragmentPause should get the same pageName
     * so that page's timing closes.
     */
    fun onFragmentResume(context: Context, pageName: String) {
        MobclickAgent.onPageStart(pageName)
        MobclickAgent.onResume(context)
    }

    fun onFragmentPause(context: Context, pageName: String) {
        MobclickAgent.onPageEnd(pageName)
        MobclickAgent.onPause(context)
    }

    fun onActivityResume(context: Context) {
        MobclickAgent.onResume(context)
    }

    fun onActivityPause(context: Context) {
        MobclickAgent.onPause(context)
    }

    fun onEvent(context: Context, statisticsName: String) {
        MobclickAgent.onEvent(context, statisticsName)
        if (debugLog)
            Log.e(tag, "val:[$statisticsName]")
    }

    fun onEventMap(context: Context, statisticsName: String, map: Map<String, String>) {
        MobclickAgent.onEvent(context, statisticsName, map)
        if (debugLog) {
            // For the map a=1, b=2 this builds "[a -> 1],[b -> 2]," with a trailing comma; an
            // empty map logs only "map:name-".
            val buffer = StringBuffer()
            for ((key, value) in map) {
                buffer.append("[$key -> $value],")
            }
            Log.e(tag, "map:$statisticsName-$buffer")
        }
    }

    fun onKillProcess(context: Context) {
        MobclickAgent.onKillProcess(context)
    }

    fun onReportError(context: Context, error: String) {
        MobclickAgent.reportError(context, error)
    }

    fun onReportError(context: Context, e: Throwable) {
        MobclickAgent.reportError(context, e)
    }
}
