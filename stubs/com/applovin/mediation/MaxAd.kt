// Stand-in for AppLovin MAX's ad types (an ad service that can't be had here): only the members
// the SDK uses.
package com.applovin.mediation

interface MaxAd {
    val adUnitId: String
    val format: MaxAdFormat
    val networkName: String
    val revenue: Double
}

class MaxAdFormat private constructor(val label: String) {
    companion object {
        val BANNER = MaxAdFormat("BANNER")
    }
}

class MaxError(val message: String)

/**
 * Real MAX also declares onAdDisplayed, onAdHidden and onAdDisplayFailed; this stub omits them.
 */
interface MaxAdViewAdListener {
    fun onAdLoaded(ad: MaxAd)
    fun onAdLoadFailed(adUnitId: String, error: MaxError)
    fun onAdClicked(ad: MaxAd)
    fun onAdExpanded(ad: MaxAd)
    fun onAdCollapsed(ad: MaxAd)
}

interface MaxAdRevenueListener {
    fun onAdRevenuePaid(ad: MaxAd)
}
