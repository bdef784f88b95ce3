package com.pd.ScreenRecording.base;

import android.view.View;

import androidx.fragment.app.Fragment;

/**
 * Base page: holds the inflated root; each page calls initViews(View) and initData() itself.
 */
public abstract class BaseFragment extends Fragment {

    protected View mRoot;

    public abstract void initViews(View root);

    protected abstract void initData();
}
