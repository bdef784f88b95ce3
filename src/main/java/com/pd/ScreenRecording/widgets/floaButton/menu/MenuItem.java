package com.pd.ScreenRecording.widgets.floaButton.menu;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

/**
 * One icon of the float menu. The item owns its view, so an icon change shows at once in
 * whichever menu holds the item; a tap calls action.
 */
public abstract class MenuItem {

    private final ImageView mView;

    public MenuItem(Context context) {
        mView = new ImageView(context);
        mView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        mView.setOnClickListener(this::action);
    }

    public abstract void action(View view);

    public void setImageIcon(int resId) {
        mView.setImageResource(resId);
    }

    /** The icon view that FloatBallManager places in the menu bar. */
    public ImageView getView() {
        return mView;
    }
}
