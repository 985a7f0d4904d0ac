/*
 * Builds what a controller needs: one network ad per tag, and the interceptor chain that wraps
 * each load. The chain lists a request cap, then a timeout, then the extra interceptors.
 * NetworkAd.load puts the first one innermost, so the extras run first and see the outcome of the
 * cap and the timeout.
 */
package com.lormeren.smartads.helper

import com.lormeren.smartads.adloader.RevenueListener
import com.lormeren.smartads.common.isPositive
import com.lormeren.smartads.common.runDelayed
import com.lormeren.smartads.entity.AdTypeModel
import com.lormeren.smartads.entity.NetworkModel
import com.lormeren.smartads.entity.RequestCounterModel
import com.lormeren.smartads.log.DefaultLogger
import com.lormeren.smartads.networkAd.NetworkAd
import com.lormeren.smartads.networkAd.NetworkAdViewerListener
import com.lormeren.smartads.networkAd.StandardNetworkAd
import com.lormeren.smartads.networkAd.interceptor.NetworkAdInterceptor
import com.lormeren.smartads.networkAd.interceptor.NetworkAdLoad

internal object ControllerHelper {

    /**
     * One network ad per tag, its level the tag's index; a tag without its own network takes the
     * last one.
     */
    fun createNetworkAds(
        adType: AdTypeModel,
        networks: List<String>,
        tags: List<String>,
        networkAdInterceptors: List<NetworkAdInterceptor>,
        networkAdViewerListener: NetworkAdViewerListener,
        revenueListener: RevenueListener
    ): List<NetworkAd> = tags.mapIndexed { level, tag ->
        when (adType) {
            // Example: networks [A, B] and tags [t0, t1, t2] give A/t0 at level 0, B/t1 at level 1
            // and B/t2 at level 2. networks must not be empty when tags are not, since last()
            // throws on an empty list.
            AdTypeModel.STANDARD -> StandardNetworkAd(level, networks.getOrElse(level) { networks.last() }, tag,
                networkAdInterceptors, networkAdViewerListener, revenueListener)
        }
    }

    /**
     * A network past its request cap is not asked and counts as failed; one that has not answered
     * within networkRequestTimeout seconds counts as failed. The extra interceptors come last.
     */
    fun buildNetworkAdInterceptorList(
        adType: AdTypeModel,
        networkRequestCounterConfigs: Map<NetworkModel, RequestCounterModel>?,
        networkRequestTimeout: Int?,
        extraNetworkAdInterceptors: List<NetworkAdInterceptor>
    ): List<NetworkAdInterceptor> {
        val logger = DefaultLogger(ControllerHelper::class.java.simpleName, adType.logValue)
        val interceptors = mutableListOf<NetworkAdInterceptor>()
        networkRequestCounterConfigs?.let { configs ->
            val requests = mutableMapOf<NetworkModel, Int>()
            interceptors.add(object : NetworkAdInterceptor {
                override fun intercept(networkAd: NetworkAd, load: NetworkAdLoad, onResult: (Boolean) -> Unit) {
                    val network = NetworkModel(networkAd.definedNetwork)
                    val count = requests[network] ?: 0
                    // A network absent from the configs has no cap. A request counts when it is
                    // sent, not when it succeeds: maxRequests 2 lets two loads through and fails
                    // the third at once without loading it.
                    if (count >= (configs[network]?.maxRequests ?: Int.MAX_VALUE)) {
                        logger.debug("Request cap reached for ${network.name}")
                        onResult(false)
                    } else {
                        requests[network] = count + 1
                        load(onResult)
                    }
                }
            })
        }
        // This interceptor is added only when the timeout satisfies isPositive; a null timeout
        // leaves loads unbounded.
        networkRequestTimeout?.takeIf { it.isPositive() }?.let { timeoutInSec ->
            interceptors.add(object : NetworkAdInterceptor {
                override fun intercept(networkAd: NetworkAd, load: NetworkAdLoad, onResult: (Boolean) -> Unit) {
                    var answered = false
                    // Whichever comes first, the load's answer or the timer's false, is passed on,
                    // and the later one is dropped. With a 5 s timeout, an answer at 3 s wins,
                    // while an answer at 7 s is ignored after the false at 5 s.
                    val answer = { loaded: Boolean ->
                        if (!answered) {
                            answered = true
                            onResult(loaded)
                        }
                    }
                    runDelayed({ answer(false) }, timeoutInSec * 1000L)
                    load(answer)
                }
            })
        }
        return interceptors + extraNetworkAdInterceptors
    }
}
