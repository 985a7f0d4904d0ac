// Stand-in for AppLovin MAX's banner view (an ad service that can't be had here). It fills a
// non-blank ad unit with a placeholder banner, reports the ad and its revenue, and reports a click
// on the view; a blank ad unit fails to load.
package com.applovin.mediation.ads

import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.widget.TextView
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxAdViewAdListener
import com.applovin.mediation.MaxError

class MaxAdView(val adUnitId: String, context: Context) : TextView(context) {
    private var listener: MaxAdViewAdListener? = null
    private var revenueListener: MaxAdRevenueListener? = null
    private val ad = object : MaxAd {
        override val adUnitId = this@MaxAdView.adUnitId
        override val format = MaxAdFormat.BANNER
        override val networkName get() = MaxAdView.networkName
        override val revenue get() = MaxAdView.revenue
    }

    init {
        setOnClickListener { listener?.onAdClicked(ad) }
    }

    fun setListener(listener: MaxAdViewAdListener) {
        this.listener = listener
    }

    fun setRevenueListener(listener: MaxAdRevenueListener) {
        revenueListener = listener
    }

    /**
     * Unlike MAX, which requests an ad over the network, this answers on the next main-looper
     * turn. A blank unit fails, and any other unit loads and pays revenue at once.
     */
    fun loadAd() {
        Handler(Looper.getMainLooper()).post {
            if (adUnitId.isBlank()) {
                listener?.onAdLoadFailed(adUnitId, MaxError("No fill"))
            } else {
                text = "Ad"
                gravity = Gravity.CENTER
                setTextColor(Color.WHITE)
                setBackgroundColor(Color.rgb(0, 90, 160))
                listener?.onAdLoaded(ad)
                revenueListener?.onAdRevenuePaid(ad)
            }
        }
    }

    fun destroy() {
        listener = null
        revenueListener = null
    }

    companion object {
        /**
         * What the ads report; only a test's own call sets other values.
         */
        var revenue = 0.0
        var networkName = "AppLovin"
    }
}
