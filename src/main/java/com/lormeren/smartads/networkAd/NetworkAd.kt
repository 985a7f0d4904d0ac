/*
 * A single loadable ad slot for one network and tag at a given level. Subclasses supply loadAd and
 * teardown, while load runs the call through the interceptor chain.
 */
package com.lormeren.smartads.networkAd

import com.lormeren.smartads.networkAd.interceptor.NetworkAdInterceptor
import com.lormeren.smartads.networkAd.interceptor.NetworkAdLoad

/**
 * One tag of one network. The requested network and tag differ from the defined ones when the
 * defined network mediated the ad.
 */
abstract class NetworkAd(
    val level: Int,
    val definedNetwork: String,
    val definedTag: String,
    private val interceptors: List<NetworkAdInterceptor>
) {
    open val requestedNetwork: String
        get() = definedNetwork
    open val requestedTag: String
        get() = definedTag

    /**
     * Loads through the interceptors, the first one innermost.
     */
    fun load(onResult: (Boolean) -> Unit) {
        // Folding outward from loadAd makes the last interceptor the outermost. With [cap,
        // timeout, metrics], metrics runs first and its callback runs last, after timeout and cap
        // have passed the answer back.
        interceptors.fold<NetworkAdInterceptor, NetworkAdLoad>(::loadAd) { next, interceptor ->
            { done -> interceptor.intercept(this, next, done) }
        }(onResult)
    }

    protected abstract fun loadAd(onResult: (Boolean) -> Unit)

    abstract fun selfDestroy()
}

interface NetworkAdViewerListener {
    fun onAdClicked(networkAd: StandardNetworkAd)
    fun onAdLeftApplication(networkAd: StandardNetworkAd)
    fun onAdClosed(networkAd: StandardNetworkAd)
    fun onAdRevenuePaid(revenue: Double?, networkName: String?, adUnitId: String?)
}
