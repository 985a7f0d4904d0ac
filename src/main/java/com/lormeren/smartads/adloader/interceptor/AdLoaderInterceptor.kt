/*
 * Interceptors hear of each fetch; pause, resume and destroy are delegated unchanged.
 */
package com.lormeren.smartads.adloader.interceptor

import com.lormeren.smartads.adloader.AdLoader

interface AdLoaderInterceptor {
    /**
     * Called before the loader starts a fetch.
     */
    fun onFetch()
}

/**
 * Lets the interceptors observe the fetches of the loader it wraps.
 */
class InterceptableAdLoader(
    private val adLoader: AdLoader,
    private val interceptors: List<AdLoaderInterceptor>
) : AdLoader by adLoader {

    override fun fetch() {
        // All interceptors run, in list order, before the wrapped fetch starts.
        interceptors.forEach { it.onFetch() }
        adLoader.fetch()
    }
}
