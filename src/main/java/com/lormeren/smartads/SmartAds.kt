/*
 * Records the activity in AppEngine and loads the remote configuration. It builds a banner
 * controller from the config's tags, networks, placements and intervals, then passes it to the app
 * on the UI thread. A failed load is only logged.
 */
package com.lormeren.smartads

import android.app.Activity
import com.lormeren.appengine.AppEngine
import com.lormeren.appengine.eventdispatcher.EventDispatcher
import com.lormeren.appengine.log.Logger
import com.lormeren.smartads.adtype.AdTypeControllerListener
import com.lormeren.smartads.adtype.standard.controller.DefaultStandardController
import com.lormeren.smartads.adtype.standard.controller.StandardController
import com.lormeren.smartads.common.runOnUIThread
import com.lormeren.smartads.configrepository.RemoteConfigDataSource

object SmartAds {

    private val logger = Logger.getLogger("SmartAds", SmartAds::class.java.simpleName)

    /**
     * Loads the application's remote ad configuration and hands the banner controller built from
     * it to onBanner, on the UI thread. The app enables and disables the banner through it.
     */
    fun start(
        activity: Activity,
        application: String,
        countryCode: String,
        version: String,
        eventDispatcher: EventDispatcher,
        onBanner: (StandardController) -> Unit
    ) {
        AppEngine.instance().currentActivity = activity
        // Request caps and placement models are not passed, so they stay null. Only the config's
        // tags, networks, placements and intervals reach the controller.
        RemoteConfigDataSource(activity, application, countryCode, version).loadConfiguration({ config ->
            val controller = DefaultStandardController(activity, config.tags, config.networks, config.placements,
                object : AdTypeControllerListener {}, eventDispatcher, config.retryIntervalInSec,
                config.bannerRefreshIntervalInSec, networkRequestTimeoutInSec = config.networkRequestTimeoutInSec)
            // The first configured placement, or null when there is none, becomes the controller's
            // placement.
            controller.placement = config.placements?.firstOrNull()
            runOnUIThread(activity) { onBanner(controller) }
        }, {
            // On failure onBanner is never called, so the app gets no controller.
            logger.error("The remote configuration of $application could not be loaded")
        })
    }
}
