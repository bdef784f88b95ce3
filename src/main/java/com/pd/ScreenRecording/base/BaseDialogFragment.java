package com.pd.ScreenRecording.base;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

/**
 * Base of the app's dialogs.
 */
public abstract class BaseDialogFragment extends DialogFragment {

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Rebuilt by the system (rotation, restored process): the texts and the listener came only
        // from the Builder or newInstance and are gone, and the caller holds this dialog no more,
        // so it closes instead of showing blank with buttons that do nothing.
        if (savedInstanceState != null) {
            dismiss();
        }
    }
}
