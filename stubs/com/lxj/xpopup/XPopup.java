package com.lxj.xpopup;

import android.app.AlertDialog;
import android.content.Context;

import com.lxj.xpopup.interfaces.OnSelectListener;

/**
 * Stand-in for the XPopup library (not served by any registry here): a centred list dialog with a
 * title and items; a tap calls onSelect with that position and text and closes the dialog.
 */
public class XPopup {

    private XPopup() {
    }

    public static class Builder {

        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        public CenterListPopupView asCenterList(String title, String[] data, OnSelectListener listener) {
            return new CenterListPopupView(context, title, data, listener);
        }
    }

    public static class CenterListPopupView {

        private final AlertDialog dialog;

        CenterListPopupView(Context context, String title, String[] data, OnSelectListener listener) {
            // Tapping an item closes an AlertDialog list by itself.
            dialog = new AlertDialog.Builder(context)
                    .setTitle(title)
                    .setItems(data, (d, which) -> {
                        if (listener != null) {
                            listener.onSelect(which, data[which]);
                        }
                    })
                    .create();
        }

        public CenterListPopupView show() {
            dialog.show();
            return this;
        }
    }
}
