/*
 * Drives the banner. Loaders hand loaded network ads to the presenter, and when a presentation
 * ends or is closed the controller fetches again while showAd holds. With placement models it
 * builds, for each placement, a set of intercepted network ads, a RegularAdLoader and a metrics
 * buffer. Without them it uses recreateLoaderAndFetch.
 */
package com.lormeren.smartads.adtype.standard.controller

import android.app.Activity
import com.lormeren.appengine.eventdispatcher.EventDispatcher
import com.lormeren.smartads.adloader.AdLoaderListener
import com.lormeren.smartads.adloader.impl.regularAdLoader.RegularAdLoader
import com.lormeren.smartads.adloader.interceptor.InterceptableAdLoader
import com.lormeren.smartads.adloader.interceptor.impl.AdLoaderMetricsBuffer
import com.lormeren.smartads.adtype.AdTypeControllerListener
import com.lormeren.smartads.entity.AdTypeModel
import com.lormeren.smartads.entity.NetworkModel
import com.lormeren.smartads.entity.PlacementLoaderModel
import com.lormeren.smartads.entity.PlacementMetricModel
import com.lormeren.smartads.entity.PlacementNetworkAdModel
import com.lormeren.smartads.entity.RequestCounterModel
import com.lormeren.smartads.helper.ControllerHelper
import com.lormeren.smartads.networkAd.NetworkAd
import com.lormeren.smartads.networkAd.StandardNetworkAd

/**
 * The banner controller: one loader over the networks and tags, or one per placement model.
 */
class DefaultStandardController(
    activity: Activity?,
    tags: List<String>?,
    networks: List<String>?,
    placements: List<String>?,
    controllerListener: AdTypeControllerListener,
    eventDispatcher: EventDispatcher,
    retryIntervalInSec: Int,
    bannerRefreshIntervalInSec: Int,
    networkRequestCounterConfigs: Map<NetworkModel, RequestCounterModel>? = null,
    networkRequestTimeoutInSec: Int? = null,
    placementNetworkAdModels: ArrayList<PlacementNetworkAdModel>? = null
) : StandardController(activity, tags, networks, placements, controllerListener, eventDispatcher,
    retryIntervalInSec, bannerRefreshIntervalInSec, networkRequestCounterConfigs, networkRequestTimeoutInSec,
    placementLoaders = arrayListOf(), placementNetworkAdModels = placementNetworkAdModels,
    placementMetricModels = arrayListOf()) {

    /**
     * A ready ad from the main loader is presented under the controller's placement.
     */
    override fun onAdReady(networkAd: NetworkAd) = presenter.present(networkAd as StandardNetworkAd, placement.toString())

    override fun onAdPresentationTimeFinish() {
        // A finished presentation starts the next fetch only while showAd is true, so refreshing
        // stops when it is false.
        if (showAd) requestLoaderToFetch()
    }

    /**
     * A closed ad is handled like one whose time ran out, so it also starts a new fetch.
     */
    override fun onAdPresentationClose(networkAd: StandardNetworkAd, placement: String) = onAdPresentationTimeFinish()

    override fun createLoadPlacement() {
        placementNetworkAdModels?.forEach { model ->
            val metrics = AdLoaderMetricsBuffer(model.tags.size)
            val networkAds = ControllerHelper.createNetworkAds(AdTypeModel.STANDARD, model.networks, model.tags,
                ControllerHelper.buildNetworkAdInterceptorList(AdTypeModel.STANDARD, networkRequestCounterConfigs,
                    networkRequestTimeoutInSec, listOf(metrics)),
                presenter, NetWorkAdRevenue())
            // The loader is not a global-tag loader, so its loads report REGULAR. Its listener
            // presents with this model's placement rather than the controller's.
            val loader = RegularAdLoader(networkAds, retryIntervalInSec, false, PlacementLoaderListener(model.placement),
                AdTypeModel.STANDARD)
            placementMetricModels?.add(PlacementMetricModel(model.placement, metrics))
            // The same buffer acts as both a network ad interceptor and a loader interceptor. Each
            // fetch through the wrapper therefore clears it before the new round records.
            placementLoaders?.add(PlacementLoaderModel(model.placement, InterceptableAdLoader(loader, listOf(metrics))))
        }
    }

    override fun requestLoaderToFetch() {
        // With no placement loaders, the single loader is recreated and fetched. Otherwise every
        // placement's loader fetches at once.
        if (placementLoaders.isNullOrEmpty()) recreateLoaderAndFetch() else placementLoaders.forEach { it.loader.fetch() }
    }

    override fun getPlacementAdLoaderMetricsBuffer(placement: String) =
        placementMetricModels?.find { it.placement == placement }?.metrics
            ?: adLoaderInterceptors?.filterIsInstance<AdLoaderMetricsBuffer>()?.firstOrNull()

    override fun destroyPlacementMetrics() {
        placementMetricModels?.clear()
    }

    override fun destroyPlacementsLoaders() {
        // destroy reaches each RegularAdLoader through the wrapper and bumps its round. Answers
        // still in flight and pending retries are then dropped, before the list is cleared.
        placementLoaders?.forEach { it.loader.destroy() }
        placementLoaders?.clear()
    }

    inner class PlacementLoaderListener(private val placement: String) : AdLoaderListener {
        override fun onAdLoaded(networkAd: NetworkAd, loadMethod: AdLoaderListener.LoadMethod) =
            presenter.present(networkAd as StandardNetworkAd, placement)

        /**
         * There is nothing to do here, because the RegularAdLoader schedules its own retry after
         * notifying.
         */
        override fun onFailedToLoadAllTags() {}
    }
}
