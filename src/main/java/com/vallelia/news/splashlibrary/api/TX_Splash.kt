/*
 * Loads and shows a splash ad in a given container, building a SplashAD with both an app id and a
 * position id. Each SDK event except load and exposure goes on to a TXSplashListener.
 */
package com.vallelia.news.splashlibrary.api

import android.app.Activity
import android.content.Context
import android.util.Log
import android.view.ViewGroup
import android.widget.TextView
import com.qq.e.ads.splash.SplashAD
import com.qq.e.ads.splash.SplashADListener
import com.qq.e.comm.util.AdError

class TX_Splash {
    private val SKIP_TEXT = "跳过 %d"
    /**
     * listener is nullable in the signature, but each forwarding callback dereferences it with !!.
     * A null listener therefore throws NullPointerException on the first event the SDK reports.
     */
    fun SplashTx(
        context: Context?,
        view: ViewGroup,
        skipBtn: TextView,
        appid: String?,
        adposid:String,
        listener:TXSplashListener?,
    ){

        SplashAD(context as Activity?, skipBtn,appid,adposid, object : SplashADListener {
            override fun onADDismissed() {
                listener!!.onDismissed()
            }

            override fun onNoAD(error: AdError?) {
                Log.e("TX", "NOAD:" + error?.errorMsg)
                listener!!.onFailed(error?.errorCode.toString(),error?.errorMsg)
            }

            override fun onADPresent() {

                listener!!.onPresent()
            }

            override fun onADClicked() {

                listener!!.onClick()
            }

            override fun onADTick(millisUntilFinished: Long) {
                // Rounds the remaining time to whole seconds: 2500 ms gives Math.round(2.5f) = 3,
                // which fills the %d in SKIP_TEXT.
                skipBtn.text = String.format(SKIP_TEXT, Math.round(millisUntilFinished / 1000f))
            }

            override fun onADExposure() {

            }

            // Load is not forwarded, so the listener learns of success only through onPresent.
            override fun onADLoaded(p0: Long) {

            }


        }, 5000).fetchAndShowIn(view)


    }
}
