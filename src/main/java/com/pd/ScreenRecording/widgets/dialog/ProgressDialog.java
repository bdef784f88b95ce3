/*
 * Shows a progress dialog the user cannot cancel, with a title, a progress bar and a close icon
 * that appears only when needed. newInstance puts the title in the fragment arguments and keeps
 * the cancel listener in a field. onCreateView then reads the title back and shows the close icon
 * only if a listener was given. setProgress can be called at any time, but it does nothing until
 * the view exists.
 */
package com.pd.ScreenRecording.widgets.dialog;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.blankj.utilcode.util.ObjectUtils;
import com.blankj.utilcode.util.SizeUtils;
import com.pd.ScreenRecording.R;
import com.pd.ScreenRecording.base.BaseDialogFragment;

public class ProgressDialog extends BaseDialogFragment{
    private static final String TAG = "ProgressDialog";

    /**
     * newInstance stores the title under this Bundle key, and initData reads it back.
     */
    private static final String KEY_DIALOG_TITLE = "KEY_DIALOG_TITLE";

    private View mRoot;
    private TextView mTvTitle;
    private ImageView mIvClose;
    private ProgressBar mProgressBar;

    private CancelListener mListener;

    public static ProgressDialog newInstance(String title, CancelListener listener){
        Bundle bundle = new Bundle();
        bundle.putString(KEY_DIALOG_TITLE, title);

        ProgressDialog dialog = new ProgressDialog();
        dialog.mListener = listener;
        dialog.setArguments(bundle);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        mRoot = inflater.inflate(R.layout.dialog_progress,container,false);
        initViews(mRoot);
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
        // Resizes the window to 278 by 240 dp in pixels on every resume and swaps in a transparent
        // background.
        getDialog().getWindow().setLayout(SizeUtils.dp2px(278), SizeUtils.dp2px(240));
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    private void initData(){
        // getArguments() holds the title only when the dialog was created through newInstance.
        mTvTitle.setText(getArguments().getString(KEY_DIALOG_TITLE));
    }

    private void initViews(View root) {
        mProgressBar = root.findViewById(R.id.pb_dp);

        mTvTitle = root.findViewById(R.id.tv_dp_title);

        mIvClose = root.findViewById(R.id.iv_dp_close);
        // Hiding the icon when there is no listener also means the click handler below is never
        // reached with a null listener.
        if (mListener == null)
            mIvClose.setVisibility(View.GONE);
        else
            mIvClose.setVisibility(View.VISIBLE);

        mIvClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onCancel(ProgressDialog.this);
            }
        });
    }

    public void setProgress(int progress){
        // mProgressBar stays null until onCreateView runs, so values sent earlier are dropped
        // rather than stored.
        if (ObjectUtils.isNotEmpty(mProgressBar)){
            // The animated setProgress(int, boolean) overload exists only from API 24 (N). Older
            // devices jump straight to the new value.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                mProgressBar.setProgress(progress, true);
            }else{
                mProgressBar.setProgress(progress);
            }

        }
    }

    public interface CancelListener{
        void onCancel(ProgressDialog dialog);
    }

}
