/*
 * Shows a fixed-size dialog with a title, a message and two buttons that the user cannot cancel,
 * and reports button taps to a listener. Builder gathers the texts, the bold flag and the
 * listener, and build() copies them into a new dialog's fields. onCreateView inflates the layout,
 * finds the views and fills them from those fields. The fields must therefore be set before the
 * view is created. The button handlers only forward the tap, passing along the dialog itself.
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

public class DoubleChoiceDialog extends BaseDialogFragment {
    private static final String TAG = "DoubleChoiceDialog";

    private View mRoot;
    private TextView mTvTitle;
    private TextView mTvContent;
    private Button mBtnLeft;
    private Button mBtnRight;

    /**
     * Set only by Builder.build(). initData reads these when the view is created.
     */
    private String mTitle;
    private String mContent;
    private String mPositiveText;
    private String mNegativeText;
    private boolean mPositiveEm;

    private ButtonClickListener mListener;

    public interface ButtonClickListener{
        void onClickPositive(DoubleChoiceDialog dialog);
        void onClickNegative(DoubleChoiceDialog dialog);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        mRoot = inflater.inflate(R.layout.dialog_double_choice,container,false);
        initViews(mRoot);
        // This must follow initViews, because initData writes into the views that initViews finds.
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
        // The window becomes 278 by 240 dp in pixels on every resume. The transparent background
        // leaves only the inflated layout visible.
        getDialog().getWindow().setLayout(SizeUtils.dp2px(278), SizeUtils.dp2px(240));
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    private void initData(){
        mTvTitle.setText(mTitle);
        mTvContent.setText(mContent);
        mBtnLeft.setText(mNegativeText);
        mBtnRight.setText(mPositiveText);

        // Only the right (positive) button can be bolded. The left button keeps its default
        // typeface.
        if (mPositiveEm)
            mBtnRight.setTypeface(Typeface.DEFAULT_BOLD);

        // The left button maps to the negative callback and the right button to the positive one.
        // With no listener set, a tap does nothing.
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
     * Every setter is optional. An unset text reaches the dialog as null, and an unset flag as
     * false.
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
         * Each call creates a new dialog, so one Builder can produce several dialogs that share
         * the same listener.
         */
        public DoubleChoiceDialog build(){
            DoubleChoiceDialog dialog = new DoubleChoiceDialog();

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
