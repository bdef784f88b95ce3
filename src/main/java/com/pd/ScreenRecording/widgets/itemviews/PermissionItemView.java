/*
 * Shows one permission row: a title, a subtitle and an icon that marks the permission as granted
 * or refused. Each constructor inflates the row layout into this view and keeps the three child
 * views, which the setters then write into; nothing else is stored.
 */
package com.pd.ScreenRecording.widgets.itemviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pd.ScreenRecording.R;

public class PermissionItemView extends RelativeLayout {

    private TextView mTvTitle;
    private TextView mTvSubTitle;
    private ImageView mIvStatus;

    /**
     * Each *_TITLE constant has a matching *_SUB_TITLE constant, and setTitles takes such a pair
     * as its two arguments.
     */
    public static final String STORAGE_TITLE = "存储位置权限";
    public static final String STORAGE_SUB_TITLE = "拒绝此权限，将无法生成视频在手机内";
    public static final String PHONE_STATE_TITLE = "手机状态权限";
    public static final String PHONE_STATE_SUB_TITLE = "拒绝此权限，将无法进行屏幕录制";
    public static final String CAMERA_TITLE = "摄像头权限";
    public static final String CAMERA_SUB_TITLE = "拒绝此权限，将无法开启前置主播模式";
    public static final String AUDIO_TITLE = "录音权限";
    public static final String AUDIO_SUB_TITLE = "拒绝此权限，录制的视频将没有声音";
    public static final String OVERLAY_TITLE = "在其他应用上层显示";
    public static final String OVERLAY_SUB_TITLE = "拒绝此权限，将无法开启悬浮快捷按钮";


    public PermissionItemView(Context context) {
        super(context);
        init(context);
    }

    public PermissionItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PermissionItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public PermissionItemView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private void init(Context context) {
        // attachToRoot is true, so the inflated layout becomes this view's content instead of
        // being returned for the caller to add.
        LayoutInflater.from(context).inflate(R.layout.item_permission_setting, this, true);
        // findViewById returns null if the layout lacks an id, and the setter that uses that field
        // would then throw NullPointerException.
        mTvTitle = findViewById(R.id.tv_ips_title);
        mTvSubTitle = findViewById(R.id.tv_ips_sub_title);
        mIvStatus = findViewById(R.id.iv_ips_status);
    }

    public void setTitle(String title) {
        mTvTitle.setText(title);

    }

    public void setSubTitle(String subTitle) {
        mTvSubTitle.setText(subTitle);
    }

    public void setTitles(String title, String subTitle) {
        setTitle(title);
        setSubTitle(subTitle);
    }

    /**
     * True shows the ok icon and false shows the error icon; the icon's visibility is left as the
     * layout set it.
     */
    public void setStatus(boolean status) {
        if (status) {
            mIvStatus.setImageResource(R.mipmap.ic_permission_ok);
        } else {
            mIvStatus.setImageResource(R.mipmap.ic_permission_error);
        }
    }
}
