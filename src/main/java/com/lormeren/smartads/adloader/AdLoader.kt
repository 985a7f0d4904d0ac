/*
 * Contracts for ad loaders. A loader fetches and is paused, resumed and destroyed by its owner. It
 * reports each loaded network ad, or a failure of all tags, to its listener. LoadMethod tells
 * whether a regular loader or a global-tag loader produced the ad.
 */
package com.lormeren.smartads.adloader

import com.lormeren.smartads.adloader.interceptor.impl.AdLoaderMetricsBuffer
import com.lormeren.smartads.networkAd.NetworkAd

interface AdLoader {
    fun fetch()
    fun pause()
    fun resume()
    fun destroy()
}

interface AdLoaderListener {
    enum class LoadMethod { REGULAR, GLOBAL_TAG }

    fun onAdLoaded(networkAd: NetworkAd, loadMethod: LoadMethod)
    fun onFailedToLoadAllTags()
}

interface RevenueListener {
    fun requestRevenueUsd(adRevenueUsd: Double?)
    fun requestNetworkName(networkName: String?)
}

/**
 * One loader and one metrics buffer per placement.
 */
interface AdLoaderPlacement {
    fun createLoadPlacement()
    fun requestLoaderToFetch()
    fun getPlacementAdLoaderMetricsBuffer(placement: String): AdLoaderMetricsBuffer?
    fun destroyPlacementMetrics()
    fun destroyPlacementsLoaders()
}
