/*
 * Builds a recording-setting row whose right side is either a row of three choice texts or a
 * switch, with optional right-hand placeholder texts. init inflates the layout, wires the three
 * choice taps and the switch to a single EventListener, and hides both placeholder texts.
 * setSelectedItem picks which control is shown and highlights one choice through
 * setTextViewSelected. Choice labels and selection indexes are laid out in reverse, so index 0
 * belongs to the third choice view.
 */
package com.pd.ScreenRecording.widgets.itemviews;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.blankj.utilcode.util.ColorUtils;
import com.blankj.utilcode.util.ObjectUtils;
import com.pd.ScreenRecording.R;

public class RecordSettingItemView extends RelativeLayout {

    private static final String TAG = "RecordSettingItemView";

    private static final int TYPE_SWITCH = 0;
    private static final int TYPE_CHOICE = 1;
    private static final int TYPE_TEXT = 2;

    //ui
    private ImageView mIvIcon;
    private TextView mTvTitle;
    private RelativeLayout mRlChoice;
    private TextView mTvChoice0;
    private TextView mTvChoice1;
    private TextView mTvChoice2;
    private SwitchCompat mSwitch;
    private TextView mTvRight;
    private TextView mTvRight2;

    /**
     * Null until setEventListener is called; every callback checks it first, so events raised
     * before then are dropped.
     */
    private EventListener mEventListener;


    public RecordSettingItemView(Context context) {
        super(context);
        init();
    }

    public RecordSettingItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RecordSettingItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public RecordSettingItemView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.item_record_setting, this, true);
        mIvIcon = findViewById(R.id.iv_irs_icon);
        mTvTitle = findViewById(R.id.tv_irs_title);
        mRlChoice = findViewById(R.id.rl_irs_choices);
        mTvChoice0 = findViewById(R.id.tv_irs_choice0);
        mTvChoice1 = findViewById(R.id.tv_irs_choice1);
        mTvChoice2 = findViewById(R.id.tv_irs_choice2);
        mSwitch = findViewById(R.id.sw_irs);
        mTvRight = findViewById(R.id.tv_irs_right);
        mTvRight2 = findViewById(R.id.tv_irs_right2);
        // Both placeholder texts start hidden, and only setRightPlaceHolder and
        // setRightPlaceHolder2 make them visible again.
        mTvRight2.setVisibility(GONE);

        // Each choice tap first moves the highlight to the tapped view, then reports that view's
        // own index (0, 1 or 2) to the listener.
        mTvChoice0.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setTextViewSelected((TextView) v);
                if (ObjectUtils.isNotEmpty(mEventListener)) {
                    mEventListener.onItemSelected(0);
                }
            }
        });

        mTvChoice1.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setTextViewSelected((TextView) v);
                if (ObjectUtils.isNotEmpty(mEventListener)) {
                    mEventListener.onItemSelected(1);
                }
            }
        });

        mTvChoice2.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setTextViewSelected((TextView) v);
                if (ObjectUtils.isNotEmpty(mEventListener)) {
                    mEventListener.onItemSelected(2);
                }
            }
        });

        // CompoundButton calls this on every change of checked state, including setChecked calls
        // from setSelectedItem and setSwitchEnable, so onSwitch can fire for changes made in code
        // and not only for taps.
        mSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Log.d(TAG, "onCheckedChanged: " + isChecked);
                if (ObjectUtils.isNotEmpty(mEventListener)) {
                    mEventListener.onSwitch(isChecked);
                }
            }
        });

        mTvRight.setVisibility(GONE);
    }

    /**
     * Set the listener after the first setSelectedItem or setSwitchEnable call if those
     * programmatic changes should not reach onSwitch.
     */
    public void setEventListener(EventListener eventListener) {
        mEventListener = eventListener;
    }

    // Positions 0..2 map to the choices in reverse order; any other value shows the switch
    public void setSelectedItem(int position, boolean swOnState) {
        // Showing the choice row always hides the switch and the reverse; mTvRight is not touched
        // here.
        switch (position) {
            case 0:
                mRlChoice.setVisibility(VISIBLE);
                mSwitch.setVisibility(GONE);
                // Example: after setItems("A", "B", "C"), position 0 highlights mTvChoice2, which
                // holds "A".
                setTextViewSelected(mTvChoice2);
                break;
            case 1:
                mRlChoice.setVisibility(VISIBLE);
                mSwitch.setVisibility(GONE);
                setTextViewSelected(mTvChoice1);
                break;
            case 2:
                mRlChoice.setVisibility(VISIBLE);
                mSwitch.setVisibility(GONE);
                setTextViewSelected(mTvChoice0);
                break;
            default:
                mRlChoice.setVisibility(GONE);
                mSwitch.setVisibility(VISIBLE);
                // swOnState is used only in this branch; for positions 0 to 2 the switch keeps its
                // state.
                mSwitch.setChecked(swOnState);
        }
    }

    public void setSwitchEnable(boolean enable, boolean isOn) {
        // setChecked runs first and still changes the state when enable is false, because
        // setClickable only blocks taps; the listener sees the change if the value differs.
        mSwitch.setChecked(isOn);
        mSwitch.setClickable(enable);
    }

    public void setItems(String item0, String item1, String item2) {
        // Labels are stored in reverse so that item N lines up with setSelectedItem(N): item0
        // lands in the third choice view.
        mTvChoice0.setText(item2);
        mTvChoice1.setText(item1);
        mTvChoice2.setText(item0);
    }

    public void setIcon(int resId) {
        mIvIcon.setImageResource(resId);
    }

    public void setTitle(String title) {
        mTvTitle.setText(title);
    }

    public void setRightPlaceHolder(String placeholder) {
        // Replaces both right-side controls with a single text; a later setSelectedItem shows one
        // control again but leaves this text visible.
        mTvRight.setVisibility(VISIBLE);
        mSwitch.setVisibility(GONE);
        mRlChoice.setVisibility(GONE);
        mTvRight.setText(placeholder);
    }

    public void setRightPlaceHolder2(String placeholder2) {
        // Unlike setRightPlaceHolder this hides nothing else, and no method in this class hides
        // mTvRight2 again.
        mTvRight2.setVisibility(VISIBLE);
        mTvRight2.setText(placeholder2);
    }

    /**
     * The view is matched by id, and any view that is neither choice0 nor choice1 falls through to
     * the choice2 branch. Each branch gives the chosen view white text on the selected background
     * and the other two the unselected color and background, so exactly one choice looks selected.
     */
    private void setTextViewSelected(TextView tv) {
        if (tv.getId() == R.id.tv_irs_choice0) {
            mTvChoice0.setTextColor(Color.WHITE);
            mTvChoice1.setTextColor(ColorUtils.getColor(R.color.rf_item_text_unselected));
            mTvChoice2.setTextColor(ColorUtils.getColor(R.color.rf_item_text_unselected));
            mTvChoice0.setBackgroundResource(R.drawable.bg_choice_text_selected);
            mTvChoice1.setBackgroundResource(R.drawable.bg_choice_text_unselected);
            mTvChoice2.setBackgroundResource(R.drawable.bg_choice_text_unselected);
            return;
        }
        if (tv.getId() == R.id.tv_irs_choice1) {
            mTvChoice1.setTextColor(Color.WHITE);
            mTvChoice0.setTextColor(ColorUtils.getColor(R.color.rf_item_text_unselected));
            mTvChoice2.setTextColor(ColorUtils.getColor(R.color.rf_item_text_unselected));
            mTvChoice1.setBackgroundResource(R.drawable.bg_choice_text_selected);
            mTvChoice0.setBackgroundResource(R.drawable.bg_choice_text_unselected);
            mTvChoice2.setBackgroundResource(R.drawable.bg_choice_text_unselected);
            return;
        }

        mTvChoice2.setTextColor(Color.WHITE);
        mTvChoice1.setTextColor(ColorUtils.getColor(R.color.rf_item_text_unselected));
        mTvChoice0.setTextColor(ColorUtils.getColor(R.color.rf_item_text_unselected));
        mTvChoice2.setBackgroundResource(R.drawable.bg_choice_text_selected);
        mTvChoice1.setBackgroundResource(R.drawable.bg_choice_text_unselected);
        mTvChoice0.setBackgroundResource(R.drawable.bg_choice_text_unselected);
    }



    /**
     * onItemSelected gets the index of the tapped choice view; onSwitch gets the new checked
     * state, whether it came from a tap or from setChecked in code.
     */
    public interface EventListener {
        void onItemSelected(int position);

        void onSwitch(boolean checked);

    }
}
