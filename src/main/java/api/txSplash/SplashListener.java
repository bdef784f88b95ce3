package api.txSplash;

/**
 * Outcome of a splash ad load through a Splash_API_TX.
 */
public interface SplashListener {

    void onDismissed();

    void onFailed(String code, String msg);

    void onPresent();

    void onClick();

    void onLoaded();
}
