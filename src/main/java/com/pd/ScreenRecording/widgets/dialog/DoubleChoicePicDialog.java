/*
 * Shows a dialog the user cannot cancel, with a title, a message and a negative and a positive
 * button, inflated from the picture layout at 278 by 351 dp. Builder collects the texts, the bold
 * flag and the listener, and build() copies them into the new dialog's fields. When the view is
 * created, those fields fill the views. Taps are only forwarded to the listener together with this
 * dialog.
 */
package com.pd.ScreenRecording.widgets.dialog;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.blankj.utilcode.util.ObjectUtils;
import com.blankj.utilcode.util.SizeUtils;
import com.pd.ScreenRecording.R;
import com.pd.ScreenRecording.base.BaseDialogFragment;

public class DoubleChoicePicDialog extends BaseDialogFragment {
    private static final String TAG = "DoubleChoicePicDialog";

    private View mRoot;
    private TextView mTvTitle;
    private TextView mTvContent;
    private Button mBtnLeft;
    private Button mBtnRight;

    /**
     * Copied in by Builder.build() and read once by initData while the view is being created.
     */
    private String mTitle;
    private String mContent;
    private String mPositiveText;
    private String mNegativeText;
    private boolean mPositiveEm;

    private ButtonClickListener mListener;

    public interface ButtonClickListener{
        void onClickPositive(DoubleChoicePicDialog dialog);
        void onClickNegative(DoubleChoicePicDialog dialog);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        mRoot = inflater.inflate(R.layout.dialog_double_choice_pic,container,false);
        initViews(mRoot);
        // initViews must come first, because initData sets text and click handlers on the views it
        // finds.
        initData();

        return mRoot;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // 设置弹窗大小
        setCancelable(false);
        // The window is sized to 278 by 351 dp in pixels each time the dialog resumes. The
        // transparent background removes the default window frame around the layout.
        getDialog().getWindow().setLayout(SizeUtils.dp2px(278), SizeUtils.dp2px(351));
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    private void initData(){
        mTvTitle.setText(mTitle);
        mTvContent.setText(mContent);
        mBtnLeft.setText(mNegativeText);
        mBtnRight.setText(mPositiveText);

        // Emphasis applies only to the right button. When the flag is false, both buttons keep the
        // layout's typeface.
        if (mPositiveEm)
            mBtnRight.setTypeface(Typeface.DEFAULT_BOLD);

        // Left means negative and right means positive. A tap with no listener set has no effect.
        mBtnLeft.setOnClickListener(v -> {
            if (ObjectUtils.isNotEmpty(mListener))
                mListener.onClickNegative(this);
        });

        mBtnRight.setOnClickListener(v -> {
            if (ObjectUtils.isNotEmpty(mListener))
                mListener.onClickPositive(this);
        });
    }

    private void initViews(View root) {
        mTvTitle = root.findViewById(R.id.tv_dcd_title);
        mTvContent = root.findViewById(R.id.tv_dcd_content);
        mBtnLeft = root.findViewById(R.id.btn_dcd_left);
        mBtnRight = root.findViewById(R.id.btn_dcd_right);
    }

    /**
     * Each setter returns the same Builder so calls can be chained. Anything left unset reaches
     * the dialog as null or false.
     */
    public static class Builder{
        private String title;
        private String content;
        private String positiveText;
        private String negativeText;
        private boolean positiveEm;

        private ButtonClickListener buttonClickListener;

        public Builder setTitle(String title){
            this.title = title;
            return this;
        }

        public Builder setContent(String content){
            this.content = content;
            return this;
        }

        public Builder setPositiveText(String positiveText){
            this.positiveText = positiveText;
            return this;
        }

        public Builder setNegativeText(String negativeText){
            this.negativeText = negativeText;
            return this;
        }

        public Builder setPositiveEm(boolean positiveEm){
            this.positiveEm = positiveEm;
            return this;
        }

        public Builder setListener(ButtonClickListener listener){
            this.buttonClickListener = listener;
            return this;
        }

        /**
         * Every call returns a separate dialog with the values current at that moment.
         */
        public DoubleChoicePicDialog build(){
            DoubleChoicePicDialog dialog = new DoubleChoicePicDialog();

            dialog.mTitle = title;
            dialog.mContent = content;
            dialog.mPositiveText = positiveText;
            dialog.mNegativeText = negativeText;
            dialog.mPositiveEm = positiveEm;
            dialog.mListener = buttonClickListener;

            return dialog;
        }

    }

}
