/*
 * Builds a generic settings row with a title and a right side that can show a text, a more arrow,
 * a switch or a permission status icon, plus optional top and bottom dividers. init inflates the
 * layout and sets the starting state: no permission icon, no switch and no dividers, with the
 * arrow and right text showing. showSwitch, setRightText and setSwitchListener all rewrite the
 * visibility of the same three right-side views, so whichever of them runs last decides what
 * shows.
 */
package com.pd.ScreenRecording.widgets.itemviews;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.pd.ScreenRecording.R;

public class SettingItemView extends RelativeLayout {
    private static final String TAG = "MoreSettingItemView";

    private TextView mTvTitle;
    private TextView mTvRightText;
    private TextView mTvRightTextMore;
    private ImageView mIvMore;
    private ImageView mIvPermission;
    private SwitchCompat mSwitch;
    private ImageView mIvDividerTop;
    private ImageView mIvDividerBottom;

    private boolean showTopDivider;
    private boolean showBottomDivider;
    private boolean showMoreIcon;
    private boolean showRightText;
    private boolean showSwitch;
    private boolean showIconRight;

    private boolean mSwitchEnable;
    private CompoundButton.OnCheckedChangeListener mSwitchListener;


    public SettingItemView(Context context) {
        super(context);
        init();
    }

    public SettingItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SettingItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public SettingItemView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.item_more_setting, this, true);
        mTvTitle = findViewById(R.id.tv_ims_title);
        mTvRightText = findViewById(R.id.tv_ims_r_text);
        mTvRightTextMore = findViewById(R.id.tv_ims_r_text_more);
        mIvMore = findViewById(R.id.iv_ims_more);
        mIvPermission = findViewById(R.id.iv_ims_permission);
        mSwitch = findViewById(R.id.sw_ims);
        mIvDividerTop = findViewById(R.id.iv_ims_divider_top);
        mIvDividerBottom = findViewById(R.id.iv_ims_divider_bottom);
        // showSwitch(false) also makes the arrow and the right text visible, even though the right
        // text is still empty.
        showPermissionIcon(false, false);
        showSwitch(false);
        showTopDivider(false);
        showBottomDivider(false);
    }

    /**
     * Installing a listener also puts the row in switch mode, hiding the arrow and right text; the
     * listener then fires on taps and on setSwitchStatus calls that change the state.
     */
    public void setSwitchListener(CompoundButton.OnCheckedChangeListener listener) {
        mSwitchListener = listener;
        mSwitch.setOnCheckedChangeListener(mSwitchListener);
        showSwitch(true);
    }

    public void showTopDivider(boolean showTopDivider) {
        int visibility = showTopDivider ? VISIBLE : GONE;
        mIvDividerTop.setVisibility(visibility);
    }

    public void showBottomDivider(boolean showBottomDivider) {
        int visibility = showBottomDivider ? VISIBLE : GONE;
        mIvDividerBottom.setVisibility(visibility);

    }

    public void setTitle(String title) {
        mTvTitle.setText(title);

    }

    public void showMoreIcon(boolean showMoreIcon) {
        if (showMoreIcon) {
            mIvMore.setVisibility(VISIBLE);
        } else {
            mIvMore.setVisibility(GONE);
        }
    }

    /**
     * Works apart from the other right-side views; an empty or null text hides it.
     */
    public void setRightTextMore(String text) {
        if (!TextUtils.isEmpty(text)) {
            mTvRightTextMore.setVisibility(VISIBLE);
            mTvRightTextMore.setText(text);
        } else {
            mTvRightTextMore.setText("");
            mTvRightTextMore.setVisibility(GONE);
        }
    }

    public void setRightText(String text) {
        // Unlike showSwitch, the empty case turns on the switch and the arrow together, so
        // setRightText("") leaves both visible.
        if (!TextUtils.isEmpty(text)) {
            mTvRightText.setVisibility(VISIBLE);
            mTvRightText.setText(text);
            mSwitch.setVisibility(GONE);
            mIvMore.setVisibility(GONE);
        } else {
            mTvRightText.setText("");
            mTvRightText.setVisibility(GONE);
            mSwitch.setVisibility(VISIBLE);
            mIvMore.setVisibility(VISIBLE);

        }
    }

    /**
     * True shows only the switch; false hides it and shows both the arrow and the right text.
     */
    public void showSwitch(boolean showSwitch) {
        if (showSwitch) {
            mSwitch.setVisibility(VISIBLE);
            mIvMore.setVisibility(GONE);
            mTvRightText.setVisibility(GONE);
        } else {
            mSwitch.setVisibility(GONE);
            mIvMore.setVisibility(VISIBLE);
            mTvRightText.setVisibility(VISIBLE);
        }
    }

    /**
     * Only blocks taps; setSwitchStatus still changes the state.
     */
    public void setSwitchEnable(boolean enable) {
        mSwitch.setClickable(enable);
    }

    public void setSwitchStatus(boolean isOpen) {
        mSwitch.setChecked(isOpen);
    }

    /**
     * status is read only when show is true; true selects the ok icon and false the error icon.
     */
    public void showPermissionIcon(boolean show, boolean status) {
        if (show) {
            mIvPermission.setVisibility(VISIBLE);
            if (status) {
                mIvPermission.setImageResource(R.mipmap.ic_permission_ok);
            } else {
                mIvPermission.setImageResource(R.mipmap.ic_permission_error);
            }
        } else {
            mIvPermission.setVisibility(GONE);
        }
    }

    public void hideLayout(ViewGroup.LayoutParams lp) {
        // The caller's params object is changed in place; the view stays VISIBLE with zero height,
        // and this class has no call that restores the old height.
        lp.height = 0;
        setLayoutParams(lp);
    }
}
