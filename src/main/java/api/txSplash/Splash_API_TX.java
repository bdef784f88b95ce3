package api.txSplash;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A splash ad provider: loads the ad for a position into the view group, with a skip text view,
 * and reports to the listener.
 */
public abstract class Splash_API_TX {

    public abstract void SplashTx(Context context, ViewGroup view, TextView skipBtn, String adposid,
                                  SplashListener listener);
}
