/*
 * Coordinates one standard ad slot by joining a presenter that shows network ads with a loader
 * that fetches them, and turns their callbacks into analytics events. Construction builds a
 * metrics buffer and interceptor lists from the tags, then, through runOnUIThread, prepares
 * placements and fetches if display is already on. enable and disable switch the shared showAd
 * flag, recreateLoaderAndFetch swaps in a new loader, and destroy tears everything down through
 * runOnUIThread. Revenue and network name reported by the network ads are cached in fields and
 * read later when impression and click events are built. Subclasses decide what happens when an ad
 * is ready, closed or its time runs out.
 */
package com.lormeren.smartads.adtype.standard.controller

import android.app.Activity

import com.lormeren.appengine.AppEngine
import com.lormeren.appengine.eventdispatcher.EventDispatcher
import com.lormeren.smartads.SmartStandardPosition
import com.lormeren.smartads.adloader.AdLoader
import com.lormeren.smartads.adloader.AdLoaderListener
import com.lormeren.smartads.adloader.AdLoaderPlacement
import com.lormeren.smartads.adloader.RevenueListener
import com.lormeren.smartads.adloader.impl.regularAdLoader.RegularAdLoader
import com.lormeren.smartads.adloader.interceptor.AdLoaderInterceptor
import com.lormeren.smartads.adloader.interceptor.InterceptableAdLoader
import com.lormeren.smartads.adloader.interceptor.impl.AdLoaderMetricsBuffer
import com.lormeren.smartads.adtype.AdTypeController
import com.lormeren.smartads.adtype.AdTypeControllerListener
import com.lormeren.smartads.adtype.standard.presenter.StandardPresenter
import com.lormeren.smartads.common.runOnUIThread
import com.lormeren.smartads.common.sendEvent
import com.lormeren.smartads.common.VerificationStandardAdapterCloseAd
import com.lormeren.smartads.entity.AdTypeModel
import com.lormeren.smartads.entity.NetworkModel
import com.lormeren.smartads.entity.PlacementLoaderModel
import com.lormeren.smartads.entity.PlacementMetricModel
import com.lormeren.smartads.entity.PlacementModel
import com.lormeren.smartads.entity.PlacementNetworkAdModel
import com.lormeren.smartads.entity.RequestCounterModel
import com.lormeren.smartads.helper.ControllerHelper
import com.lormeren.smartads.helper.CustomEventHelper
import com.lormeren.smartads.log.DefaultLogger
import com.lormeren.smartads.log.SmartAdsLogger
import com.lormeren.smartads.networkAd.NetworkAd
import com.lormeren.smartads.networkAd.StandardNetworkAd
import com.lormeren.smartads.networkAd.interceptor.NetworkAdInterceptor

import java.math.BigDecimal
import java.util.ArrayList

/**
 * Subclasses supply onAdReady, onAdPresentationClose and onAdPresentationTimeFinish; every other
 * callback from the presenter, loader and network ads is routed back into this class through the
 * inner listener classes below.
 */
abstract class StandardController(
    val activity: Activity?,
    val tags: List<String>?,
    val networks: List<String>?,
    override var placements: List<String>?,
    override val controllerListener: AdTypeControllerListener,
    private val eventDispatcher: EventDispatcher,
    val retryIntervalInSec: Int,
    bannerRefreshIntervalInSec: Int,
    val networkRequestCounterConfigs: Map<NetworkModel, RequestCounterModel>? = null,
    val networkRequestTimeoutInSec: Int? = null,
    presenter: StandardPresenter? = null,
    loader: RegularAdLoader? = null,
    logger: SmartAdsLogger? = null,
    val placementsModel: ArrayList<PlacementModel>? = null,
    val placementLoaders: ArrayList<PlacementLoaderModel>? = null,
    val placementNetworkAdModels: ArrayList<PlacementNetworkAdModel>? = null,
    val placementMetricModels: ArrayList<PlacementMetricModel>? = null,
    ) : AdTypeController, AdLoaderPlacement {
    /**
     * Filled only as a side effect of createLoader, and each entry is self-destroyed in destroy;
     * stays null when a loader is passed in or creation fails before the assignment.
     */
    var networkAds: List<NetworkAd>? = null
    /**
     * Current loader; recreateLoaderAndFetch destroys the previous one before replacing it, so
     * this field holds at most one loader at a time.
     */
    var loader: AdLoader? = null
    var placement: String? = null
    /**
     * Guards registerAdsTriggerStats so it runs on the first presentation after enabling; disable
     * clears it so a later presentation registers again.
     */
    private var isOnePresentation = false
    var isGlobalTag = false
    //LOGGER
    val logger: SmartAdsLogger = logger ?: DefaultLogger(this::class.java.simpleName,
        AdTypeModel.STANDARD.logValue)
    override val adFormat: String = AdTypeModel.STANDARD.eventValue
    /**
     * Last revenue reported through NetWorkAdRevenue; starts at 0.0 so an impression before any
     * report still carries a value, and becomes null if a network reports null, in which case no
     * revenue string is sent.
     */
    private var adRevenueUsd: Double? = 0.0
    /**
     * Last network name reported; a null report is stored as the text "null" because onNetworkName
     * receives networkName.toString().
     */
    private var networkName: String = ""

    init {
        // At least one source of network ads is required, either plain network names or placement
        // network ad models; otherwise construction fails with IllegalArgumentException.
        require(!networks.isNullOrEmpty() || !placementNetworkAdModels.isNullOrEmpty()) {
            "NetworkAd list must have at least one entry"
        }
        this.logger.verbose("Initializing ${this::class.java.simpleName}")
    }

    // <editor-fold defaultstate="collapsed" desc="SDK Presentation & Loader structure">
    val presenter: StandardPresenter = presenter ?:
            StandardPresenter(activity, bannerRefreshIntervalInSec, PresenterListener())

    // <editor-fold defaultstate="collapsed" desc="Publics">
    private var adLoaderMetrics: AdLoaderMetricsBuffer? = null
    var adLoaderInterceptors: List<AdLoaderInterceptor>? = null
    var networkAdInterceptors: List<NetworkAdInterceptor>? = null

    /**
     * Runs after presenter is initialised, since Kotlin runs property initialisers and init blocks
     * in the order they are written.
     */
    init {
        if (tags != null) {
            // The buffer is sized by the tag count; without tags it stays null, so both
            // interceptor lists stay null and createLoader builds nothing.
            adLoaderMetrics = AdLoaderMetricsBuffer(tags.size)
        }

        adLoaderMetrics?.let {
            adLoaderInterceptors = listOf(it)
            // The same metrics buffer intercepts loader events and is also added as an extra
            // network ad interceptor, so both layers report into one buffer.
            networkAdInterceptors = ControllerHelper.buildNetworkAdInterceptorList(
                adType = AdTypeModel.STANDARD,
                networkRequestCounterConfigs = networkRequestCounterConfigs,
                networkRequestTimeout = networkRequestTimeoutInSec,
                extraNetworkAdInterceptors = listOf(it)
            )
        }

        // Runs through runOnUIThread with the current activity; fetching starts here only if
        // showAd is already true by the time the block runs.
        runOnUIThread(AppEngine.instance().currentActivity) {
            createLoadPlacement()
            if (showAd) {
                requestLoaderToFetch()
            }
        }
    }

    override var triggerName: String? = null
    internal var showAd = false
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Must be Implemented By Descendants">
    abstract fun onAdPresentationClose(networkAd: StandardNetworkAd, placement: String)
    abstract fun onAdPresentationTimeFinish()
    abstract fun onAdReady(networkAd: NetworkAd)
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Public Methods">
    fun enable() {
        // The first enable starts a fetch; repeated calls only re-enable the presenter, so no
        // duplicate fetches are requested.
        if (!showAd) {
            requestLoaderToFetch()
            showAd = true
        }
        presenter.enable()
    }

    fun disable() {
        logger.debug("Requesting to disable standard")
        // The loader is neither stopped nor destroyed here; only the flags are cleared and the
        // presenter disabled, so a later enable fetches again through requestLoaderToFetch.
        if (showAd) {
            showAd = false
            isOnePresentation = false
        }
        presenter.disable()
    }

    fun setPositionConstraint(position: SmartStandardPosition) {
        presenter.setPosition(position)
    }

    fun setOffset(leftOffset: Int, offsetUnit: SmartStandardPosition.OffsetUnit) {
        presenter.setOffset(leftOffset, offsetUnit)
    }

    override fun setActivity(activity: Activity) {
        presenter.activity = activity
    }

    /**
     * A loader passed in is used as given; with null, a new interceptable loader is built from
     * tags and networks. The old loader is destroyed first so two loaders never fetch for this
     * controller, and fetch is skipped if creation returns null.
     */
    internal fun recreateLoaderAndFetch(loader: RegularAdLoader? = null) {
        runOnUIThread(AppEngine.instance().currentActivity) {
            this.loader?.destroy()
            this.loader = createLoader(loader)
            this.loader?.fetch()
        }
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Private Methods">
    private fun createLoader(loader: RegularAdLoader? = null): AdLoader? {
        if (loader != null) {
            return loader
        }

        var newAdLoader: AdLoader? = null

        try {
            // A loader is built only when tags, networks and both interceptor lists are non-null;
            // if any is null the method returns null without logging.
            tags?.let { tags ->
                networks?.let { networks ->
                    networkAdInterceptors?.let { networkAdInterceptors ->
                        adLoaderInterceptors?.let { adLoaderInterceptors ->
                            networkAds = ControllerHelper.createNetworkAds(
                                adType = AdTypeModel.STANDARD,
                                networks, tags, networkAdInterceptors,
                                presenter,
                                revenueListener = NetWorkAdRevenue())

                            // The RegularAdLoader is wrapped so each adLoaderInterceptor sees its
                            // events, and its LoaderListener sends loaded ads to onAdReady.
                            newAdLoader = InterceptableAdLoader(
                                adLoader = RegularAdLoader(
                                    noCappingNetworkAds = networkAds!!,
                                    intervalInSec = retryIntervalInSec,
                                    isGlobalTag = false,
                                    adLoaderListener = LoaderListener(),
                                    adTypeModel = AdTypeModel.STANDARD),
                                interceptors = adLoaderInterceptors)
                        }
                    }
                }

            }
        } catch (exception: Exception) {
            // Any exception while building network ads or the loader is logged and swallowed,
            // leaving the result null; networkAds may already have been assigned by then.
            logger.error(exception.message.toString())
            exception.printStackTrace()
        }

        return newAdLoader
    }

    override fun pause() {
        presenter.pause()
        loader?.pause()
    }

    override fun resume() {
        presenter.resume()
        loader?.resume()
    }

    /**
     * The presenter and loader are destroyed before the network ads they use are self-destroyed,
     * and placement metrics are cleared before placement loaders.
     */
    override fun destroy() {
        runOnUIThread(AppEngine.instance().currentActivity) {
            logger.verbose("Destroying Standard structure (controller, presenter and loader)")
            presenter.destroy()
            loader?.destroy()
            destroyPlacementMetrics()
            destroyPlacementsLoaders()
            networkAds?.forEach { it.selfDestroy() }
        }
    }
    // </editor-fold>

    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="SDK Triggers">
    open fun onAdStartPresentation(networkAd: StandardNetworkAd, placement: String) {
        // Send the impression event only while the presenter has an activity
        this.presenter.activity?.let {
            // Revenue is formatted through BigDecimal.toPlainString to avoid scientific notation,
            // e.g. 1.0E-5 becomes "0.000010". The value is the last one reported by
            // NetWorkAdRevenue, or 0.0 if none was reported.
            sendEvent(
                sender = this,
                dispatcher = eventDispatcher,
                logger = logger,
                eventName = "AdvertisingEvent_Impression",
                paramMap = CustomEventHelper.buildImpressionParamMap(
                    adType = AdTypeModel.STANDARD,
                    placement = placement,
                    networkAd = networkAd,
                    // Show metrics for current placement or single network ads
                    placementAdLoaderMetrics = getPlacementAdLoaderMetricsBuffer(placement),
                    adRevenueUsd = this.adRevenueUsd?.let { BigDecimal(it.toString()).toPlainString() },
                    networkName = this.networkName,
                ))
        }

        // Registers trigger stats once per enabled period; triggerName.toString() sends the text
        // "null" when no trigger name was set.
        if (!isOnePresentation) {
            isOnePresentation = true
            AppEngine.instance().registerAdsTriggerStats(this.triggerName.toString(),
                placement,
                true)
        }
    }

    private fun onAdLeaveApplication(networkAd: StandardNetworkAd, placement: String) { }
    private fun onAdPresentationClick(networkAd: StandardNetworkAd, placement: String) {
        // Like impressions, the click event is sent only while the presenter holds an activity,
        // and carries the network name last reported by the revenue listener.
        this.presenter.activity?.let {
            sendEvent(
                sender = this,
                dispatcher = eventDispatcher,
                logger = logger,
                eventName = "AdvertisingEvent_Click",
                paramMap = CustomEventHelper.buildClickParamMap(
                    adType = AdTypeModel.STANDARD,
                    placement = placement,
                    networkAd = networkAd,
                    networkName = networkName,
                )
            )
        }
    }

    private fun onRevenueUsd(adRevenueUsd: Double?) {
        this.adRevenueUsd = adRevenueUsd
    }

    private fun onNetworkName(networkName: String) {
        this.networkName = networkName
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="State Listeners">
    inner class PresenterListener : StandardPresenter.StandardPresenterListener {
        /**
         * Each presenter callback is forwarded to the controller method of the same name; start,
         * leave and click are handled in this class, while close and time finish go to the
         * subclass.
         */
        override fun onAdStartPresentation(networkAd: StandardNetworkAd, placement: String) {
            this@StandardController.onAdStartPresentation(networkAd, placement)
        }

        override fun onAdLeaveApplication(networkAd: StandardNetworkAd, placement: String) {
            this@StandardController.onAdLeaveApplication(networkAd, placement)
        }

        override fun onAdPresentationClose(networkAd: StandardNetworkAd, placement: String) {
            this@StandardController.onAdPresentationClose(networkAd, placement)
        }

        override fun onAdPresentationTimeFinish() {
            this@StandardController.onAdPresentationTimeFinish()
        }

        override fun onAdPresentationClick(networkAd: StandardNetworkAd, placement: String) {
            this@StandardController.onAdPresentationClick(networkAd, placement)

            // When the verification check on this network ad returns true, a click is also treated
            // as the end of presentation time, so the subclass's onAdPresentationTimeFinish runs
            // right after the click event.
            if (VerificationStandardAdapterCloseAd.validationAdCloseCLick(networkAd = networkAd)) {
                onAdPresentationTimeFinish()
            }
        }

        override fun trackAdRevenue(revenue: Double?, networkName: String?, adUnitId: String?, placement: String?) {
            // Unlike impression and click, the revenue event is sent without checking for an
            // activity, and the sender is this listener object rather than the controller.
            sendEvent(
                sender = this,
                logger = logger,
                dispatcher = eventDispatcher,
                CustomEventHelper.buildTrackerRevenueParamMap(
                    revenue,
                    placement = placement,
                    networkName = networkName,
                    adUnitId = adUnitId)
            )
        }
    }

    inner class LoaderListener: AdLoaderListener {
        /**
         * Every load, whatever its load method, is handed to onAdReady; what to do with the ad is
         * left to the subclass.
         */
        override fun onAdLoaded(networkAd: NetworkAd, loadMethod: AdLoaderListener.LoadMethod) {
            this@StandardController.onAdReady(networkAd)
        }

        /**
         * Failure of all tags is ignored here; no event or retry is triggered from this listener.
         */
        override fun onFailedToLoadAllTags() { }
    }

    /**
     * One instance is passed to ControllerHelper.createNetworkAds in createLoader; its callbacks
     * overwrite adRevenueUsd and networkName, which the next impression or click reads.
     */
    inner class NetWorkAdRevenue :
        RevenueListener {
        override fun requestRevenueUsd(adRevenueUsd: Double?) {
            this@StandardController.onRevenueUsd(adRevenueUsd = adRevenueUsd)
        }

        override fun requestNetworkName(networkName: String?) {
            this@StandardController.onNetworkName(networkName = networkName.toString())
        }
    }
    // </editor-fold>
}
