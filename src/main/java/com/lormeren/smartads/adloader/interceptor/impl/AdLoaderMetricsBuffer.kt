/*
 * Serves as two kinds of hook. As a loader interceptor it empties itself at each fetch. As a
 * network ad interceptor it times each load and records the outcome, so its results cover only the
 * current round.
 */
package com.lormeren.smartads.adloader.interceptor.impl

import android.os.SystemClock
import com.lormeren.smartads.adloader.interceptor.AdLoaderInterceptor
import com.lormeren.smartads.networkAd.NetworkAd
import com.lormeren.smartads.networkAd.interceptor.NetworkAdInterceptor
import com.lormeren.smartads.networkAd.interceptor.NetworkAdLoad

/**
 * Keeps the last `size` network ad load results since the loader's last fetch.
 */
class AdLoaderMetricsBuffer(private val size: Int) : AdLoaderInterceptor, NetworkAdInterceptor {

    data class LoadResult(val tag: String, val network: String, val loaded: Boolean, val timeInMillis: Long)

    private val buffer = ArrayDeque<LoadResult>()
    val results: List<LoadResult>
        get() = buffer.toList()

    override fun onFetch() = buffer.clear()

    override fun intercept(networkAd: NetworkAd, load: NetworkAdLoad, onResult: (Boolean) -> Unit) {
        val start = SystemClock.uptimeMillis()
        load { loaded ->
            if (buffer.size == size) buffer.removeFirst()
            buffer.addLast(LoadResult(networkAd.requestedTag, networkAd.requestedNetwork, loaded, SystemClock.uptimeMillis() - start))
            onResult(loaded)
        }
    }
}
