/*
 * Loads and shows a splash ad in a caller-supplied container. It builds a SplashAD whose anonymous
 * listener passes each SDK event on to the caller's SplashListener, and rewrites the skip button's
 * countdown on every tick. SplashTx builds the ad and at once calls fetchAndShowIn, so one call
 * both fetches and displays it.
 */
package api.txSplash

import android.app.Activity
import android.content.Context
import android.util.Log
import android.view.ViewGroup
import android.widget.TextView
import com.qq.e.ads.splash.SplashAD
import com.qq.e.ads.splash.SplashADListener
import com.qq.e.comm.util.AdError

class TX_Splash: Splash_API_TX() {
    private val SKIP_TEXT = "跳过 %d"

    /**
     * context must be an Activity or null; any other Context makes the cast below throw
     * ClassCastException before anything loads.
     */
    override fun SplashTx(context: Context?, view: ViewGroup, skipBtn: TextView, adposid:String, listener:SplashListener?){
        val splashAD = SplashAD(context as Activity?, skipBtn,adposid ,
            object : SplashADListener {
                override fun onADDismissed() {
                    listener?.onDismissed()
                }
                override fun onNoAD(error: AdError?) {
                    Log.e("TX", "NOAD:" + error?.errorMsg)
                    // When error is null, the code passed on is the string "null" and the message
                    // is null.
                    listener?.onFailed(error?.errorCode.toString(),error?.errorMsg)
                }
                override fun onADPresent() {

                    listener?.onPresent()
                }
                override fun onADClicked() {

                    listener?.onClick()
                }
                override fun onADTick(millisUntilFinished: Long) {
                    // millisUntilFinished is the remaining time in milliseconds, rounded to whole
                    // seconds: 4600 ms shows "跳过 5" and 400 ms shows "跳过 0".
                    skipBtn.text = String.format(SKIP_TEXT, Math.round(millisUntilFinished / 1000f))
                }
                // Exposure is not passed on. The listener hears only of dismiss, failure, present,
                // click and load.
                override fun onADExposure() {

                }
                override fun onADLoaded(p0: Long) {

                    listener?.onLoaded()
                }
            }, 5000)
        // fetchAndShowIn runs only after every callback is wired, so events raised during the
        // fetch reach the listener.
        splashAD.fetchAndShowIn(view)
    }
}
