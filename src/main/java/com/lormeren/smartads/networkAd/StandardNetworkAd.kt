/*
 * Wraps one MAX banner ad unit as a NetworkAd. loadAd keeps the caller's callback and tells the
 * lazily built view to load, and the view's listener methods answer that callback with true or
 * false. After a load, requestedNetwork reports the network the ad came from instead of the
 * configured one. Clicks, expansion and collapse go to the viewer listener. Each paid revenue goes
 * to the revenue listener, the viewer listener and the revenue tracker.
 */
package com.lormeren.smartads.networkAd

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxAdViewAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxAdView
import com.lormeren.appengine.AppEngine
import com.lormeren.smartads.adloader.RevenueListener
import com.lormeren.smartads.analytics.TrackAdRevenue
import com.lormeren.smartads.entity.AdTypeModel
import com.lormeren.smartads.networkAd.interceptor.NetworkAdInterceptor

/**
 * The banner: an AppLovin MAX banner view for the tag.
 */
class StandardNetworkAd(
    level: Int,
    definedNetwork: String,
    definedTag: String,
    interceptors: List<NetworkAdInterceptor>,
    private val viewerListener: NetworkAdViewerListener,
    private val revenueListener: RevenueListener
) : NetworkAd(level, definedNetwork, definedTag, interceptors), MaxAdViewAdListener, MaxAdRevenueListener {

    /**
     * Built on first use with the engine's current activity, so that activity must be set before
     * adView or loadAd is first used. Both listeners are this object.
     */
    val adView: MaxAdView by lazy {
        MaxAdView(definedTag, AppEngine.instance().currentActivity).also {
            it.setListener(this)
            it.setRevenueListener(this)
        }
    }
    private var loadedAd: MaxAd? = null
    private var onLoadResult: ((Boolean) -> Unit)? = null

    override val requestedNetwork: String
        get() = loadedAd?.networkName ?: definedNetwork

    override fun loadAd(onResult: (Boolean) -> Unit) {
        onLoadResult = onResult
        adView.loadAd()
    }

    override fun selfDestroy() {
        adView.destroy()
    }

    override fun onAdLoaded(ad: MaxAd) {
        loadedAd = ad
        onLoadResult?.invoke(true)
    }

    override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
        onLoadResult?.invoke(false)
    }

    override fun onAdClicked(ad: MaxAd) = viewerListener.onAdClicked(this)

    override fun onAdExpanded(ad: MaxAd) = viewerListener.onAdLeftApplication(this)

    override fun onAdCollapsed(ad: MaxAd) = viewerListener.onAdClosed(this)

    override fun onAdRevenuePaid(ad: MaxAd) {
        revenueListener.requestRevenueUsd(ad.revenue)
        revenueListener.requestNetworkName(ad.networkName)
        viewerListener.onAdRevenuePaid(ad.revenue, ad.networkName, ad.adUnitId)
        TrackAdRevenue.sendTrackerRevenue(ad, AdTypeModel.STANDARD.eventValue)
    }
}
