/*
 * Manages one ongoing notification for the recording service under id 1. createNotification caches
 * the NotificationManager and, on API 26 and later, a high-importance channel with lights and
 * sound off. It then builds the notification, stores it and posts it. getNotification returns null
 * until createNotification has run. Later calls reuse the cached manager and channel and replace
 * the posted notification under the same id. deleteNotification removes it.
 */
package com.pd.ScreenRecording.util.notification

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import com.pd.ScreenRecording.R

object NotificationUtil {
    /**
     * 通知channelId
     */
    private val NOTIFICATION_CHANNEL_ID = "RecordingService"
    private var mNotificationManager: NotificationManager? = null
    private var mNotificationChannel: NotificationChannel? = null
    private var mNotification: Notification ? = null
    private var mRemoteViews: RemoteViews?=null
    /**
     * 通知id
     */
    private var mNotificationID = 1
    /**
     * 通知栏控制相关
     * @param context
     */
    fun createNotification(context: Context) {
        // Cached after the first call, so later contexts do not replace the manager.
        if (mNotificationManager == null) {
            mNotificationManager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        }
        //android 8.0及以后版本
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (mNotificationChannel == null) {
                // The channel object is created once; each call registers it again under the same
                // id.
                mNotificationChannel = NotificationChannel(
                    NOTIFICATION_CHANNEL_ID,"录制服务",
                    NotificationManager.IMPORTANCE_HIGH //设置优先级
                )
            }
            mNotificationChannel?.enableLights(false)
            mNotificationChannel?.setSound(null, null)
            if (mNotificationManager != null) {
                mNotificationManager?.createNotificationChannel(
                    mNotificationChannel!!
                )
            }
            mNotification = NotificationCompat.Builder(
                context.applicationContext, mNotificationChannel!!.id
            )
                .setOngoing(true)
                .setSmallIcon(R.mipmap.ic_launcher) //设置状态栏小图标
                .setTicker("")
                .setVisibility(NotificationCompat.VISIBILITY_SECRET) //锁屏可见性：-1 内容不显示, 0 内容部分显示只显示发生的程序信息
                .build()
            // FLAG_NO_CLEAR stops the user's clear-all action from removing the notification.
            mNotification?.flags = Notification.FLAG_NO_CLEAR
            mNotificationManager?.notify(mNotificationID, mNotification) //没有这一步, 不会显示通知的
        } else {
            // Before API 26, channels do not exist. setDefaults(0) turns off the default sound,
            // vibration and lights.
            mNotification = NotificationCompat.Builder(
                context.applicationContext,
                NOTIFICATION_CHANNEL_ID
            )
            .setOngoing(true)
            .setSmallIcon(R.mipmap.ic_launcher) //设置状态栏小图标
            .setTicker("")
            .setContent(mRemoteViews)
            .setDefaults(0)
            .build()
            mNotificationManager?.notify(mNotificationID, mNotification)
        }
    }


    /**
     * 关闭通知
     */
    fun deleteNotification(){
        // cancelAll removes every notification this app has posted, not only mNotificationID.
        mNotificationManager?.cancelAll()
    }
    fun getNotification(): Notification? {
        return mNotification
    }
    /**
     * Always returns 1, though the declared type is nullable.
     */
    fun getNotificationID():Int?{
        return mNotificationID
    }
}
