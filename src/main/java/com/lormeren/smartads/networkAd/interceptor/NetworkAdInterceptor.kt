/*
 * Declares the step that wraps a network ad's load: an interceptor sees the ad, the next load and
 * the final callback.
 */
package com.lormeren.smartads.networkAd.interceptor

import com.lormeren.smartads.networkAd.NetworkAd

/**
 * Starts a load; its callback gets whether an ad loaded.
 */
typealias NetworkAdLoad = (onResult: (Boolean) -> Unit) -> Unit

interface NetworkAdInterceptor {
    /**
     * Goes on with `load`, or ends the load itself by calling onResult.
     */
    fun intercept(networkAd: NetworkAd, load: NetworkAdLoad, onResult: (Boolean) -> Unit)
}
