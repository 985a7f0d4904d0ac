/*
 * Runs DefaultStandardController on a Robolectric activity and observes it through dispatched
 * events, banner views in the content frame, logs and the engine's trigger stats. The MaxAdView
 * used here fails a blank tag and loads any other, so "" then "unit-1" forms a two-step waterfall.
 * Time moves only by idling the main looper, which is how retries, refreshes and timeouts are
 * reached.
 */
package com.lormeren.smartads.adtype.standard.controller

import android.app.Activity
import android.os.Looper
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import com.applovin.mediation.ads.MaxAdView
import com.lormeren.appengine.AppEngine
import com.lormeren.appengine.eventdispatcher.EventDispatcher
import com.lormeren.smartads.SmartStandardPosition
import com.lormeren.smartads.adloader.interceptor.impl.AdLoaderMetricsBuffer.LoadResult
import com.lormeren.smartads.adtype.AdTypeControllerListener
import com.lormeren.smartads.entity.AdTypeModel
import com.lormeren.smartads.entity.NetworkModel
import com.lormeren.smartads.entity.PlacementNetworkAdModel
import com.lormeren.smartads.entity.RequestCounterModel
import com.lormeren.smartads.helper.ControllerHelper
import com.lormeren.smartads.networkAd.NetworkAd
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class StandardControllerTest {
    private lateinit var activity: Activity
    private val events = mutableListOf<Pair<String, Map<String, Any>>>()
    private val dispatcher = EventDispatcher().apply { addListener { type, _, params -> events += type to params } }

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        AppEngine.instance().currentActivity = activity
        AppEngine.instance().adsTriggerStats.clear()
        // The view's revenue and network name are global, so each test resets them.
        MaxAdView.revenue = 0.0
        MaxAdView.networkName = "AppLovin"
    }

    /**
     * Networks are passed only when tags are. The tests treat 10 as the retry interval and 30 as
     * the refresh interval, both in seconds.
     */
    private fun controller(
        tags: List<String>?,
        networkRequestCounterConfigs: Map<NetworkModel, RequestCounterModel>? = null,
        placementNetworkAdModels: ArrayList<PlacementNetworkAdModel>? = null
    ) = DefaultStandardController(activity, tags, tags?.let { listOf("AppLovin") }, listOf("home"),
        object : AdTypeControllerListener {}, dispatcher, 10, 30, networkRequestCounterConfigs,
        placementNetworkAdModels = placementNetworkAdModels).apply { placement = "home" }

    private fun idle(seconds: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    private fun banner(): MaxAdView? {
        val content = activity.findViewById<ViewGroup>(android.R.id.content)!!
        return (0 until content.childCount).map { content.getChildAt(it) }.filterIsInstance<MaxAdView>().singleOrNull()
    }

    private fun named(type: String) = events.filter { it.first == "AdvertisingEvent_$type" }.map { it.second }

    @Test
    fun enabledBannerLoadsThroughTheWaterfallAndReportsImpressionAndRevenue() {
        MaxAdView.revenue = 0.00001
        val standard = controller(listOf("", "unit-1"))
        standard.enable()
        idle()
        assertEquals("unit-1", banner()!!.adUnitId)
        val impression = named("Impression").single()
        // The blank tag fails, so unit-1 wins at level 1. This first impression reports "0.0" even
        // though the ad pays 0.00001; only the impression after the refresh reports 0.000010.
        assertEquals(listOf("standard", "home", "AppLovin", "unit-1", 1, "0.0"),
            listOf("adType", "placement", "network", "tag", "level", "adRevenueUsd").map { impression[it] })
        assertEquals(listOf(LoadResult("", "AppLovin", false, 0), LoadResult("unit-1", "AppLovin", true, 0)),
            impression["loaderMetrics"])
        assertEquals(mapOf("revenue" to "0.000010", "placement" to "home", "networkName" to "AppLovin", "adUnitId" to "unit-1"),
            named("AdRevenue").single())

        // One refresh interval gives a second impression and one trigger stat. Disable removes the
        // view, and enabling again adds a second stat.
        idle(30)
        assertEquals("0.000010", named("Impression")[1]["adRevenueUsd"])
        assertEquals(listOf(Triple("null", "home", true)), AppEngine.instance().adsTriggerStats)

        standard.disable()
        assertNull(banner())
        standard.enable()
        idle()
        assertEquals(2, AppEngine.instance().adsTriggerStats.size)
    }

    @Test
    fun clickIsReportedAndEndsThePresentationForNetworksClosingOnClick() {
        controller(listOf("unit-1")).enable()
        idle()
        banner()!!.performClick()
        assertEquals("unit-1", named("Click").single()["tag"])
        assertEquals(1, named("Impression").size)

        // When the network is reported as Facebook, a click must end the presentation and load
        // again. The refresh and the click therefore bring three impressions, with the last one
        // naming Facebook as mediatedNetwork.
        MaxAdView.networkName = "Facebook"
        idle(30)
        banner()!!.performClick()
        idle()
        assertEquals(3, named("Impression").size)
        assertEquals("Facebook", named("Impression")[2]["mediatedNetwork"])
    }

    @Test
    fun failedRoundIsRetriedAfterTheIntervalUnlessPaused() {
        val standard = controller(listOf(""))
        standard.enable()
        idle()
        // Counts rounds by the controller's log line. With only a blank tag, every round fails and
        // no impression is sent.
        val rounds = { ShadowLog.getLogs().count { it.msg.contains("All tags failed") } }
        assertEquals(1, rounds())
        // While paused, the 10-second retry does not run. Resume starts a round at once, and the
        // interval counts again from there.
        standard.pause()
        idle(10)
        assertEquals(1, rounds())
        standard.resume()
        idle()
        assertEquals(2, rounds())
        idle(10)
        assertEquals(3, rounds())
        assertEquals(0, named("Impression").size)
    }

    @Test
    fun bannerFollowsPositionOffsetPauseAndDestroy() {
        val standard = controller(listOf("unit-1"))
        standard.enable()
        idle()
        standard.setPositionConstraint(SmartStandardPosition.TOP)
        standard.setOffset(10, SmartStandardPosition.OffsetUnit.DP)
        val params = banner()!!.layoutParams as FrameLayout.LayoutParams
        assertEquals(Gravity.TOP or Gravity.START, params.gravity)
        // The offset is in dp, so the margin is 10 times the screen density, truncated to an int.
        assertEquals((10 * activity.resources.displayMetrics.density).toInt(), params.leftMargin)

        // While paused, no refresh happens even over two intervals. After resume, one interval
        // brings the second impression; after destroy, the view is gone and nothing more is sent.
        standard.pause()
        idle(60)
        assertEquals(1, named("Impression").size)
        standard.resume()
        idle(30)
        assertEquals(2, named("Impression").size)

        standard.destroy()
        idle(60)
        assertNull(banner())
        assertEquals(2, named("Impression").size)
    }

    @Test
    fun placementModelsLoadAndPresentPerPlacement() {
        // With no tag list, the placement model supplies placement, network and tags. Its blank
        // first tag fails, so unit-g is shown under game after two attempts.
        controller(null, placementNetworkAdModels = arrayListOf(
            PlacementNetworkAdModel("game", listOf("AppLovin"), listOf("", "unit-g")))).enable()
        idle()
        val impression = named("Impression").single()
        assertEquals(listOf("game", "unit-g"), listOf(impression["placement"], impression["tag"]))
        assertEquals(2, (impression["loaderMetrics"] as List<*>).size)
    }

    @Test
    fun networkPastItsRequestCapIsSkipped() {
        // A cap of one AppLovin request lets the first load through. The refresh must then be
        // skipped, with one cap log line.
        controller(listOf("unit-1"), mapOf(NetworkModel("AppLovin") to RequestCounterModel(1))).enable()
        idle()
        idle(30)
        assertEquals(1, named("Impression").size)
        assertEquals(1, ShadowLog.getLogs().count { it.msg.contains("Request cap reached for AppLovin") })
    }

    @Test
    fun networkThatStallsPastTheTimeoutCountsAsFailed() {
        // The 2 works as a timeout in seconds. loadAd here never calls back, yet the interceptor
        // chain ends the load with false after two idle seconds and not after one.
        val interceptors = ControllerHelper.buildNetworkAdInterceptorList(AdTypeModel.STANDARD, null, 2, emptyList())
        val stalled = object : NetworkAd(0, "Slow", "tag", interceptors) {
            override fun loadAd(onResult: (Boolean) -> Unit) {}
            override fun selfDestroy() {}
        }
        var loaded: Boolean? = null
        stalled.load { loaded = it }
        idle(1)
        assertNull(loaded)
        idle(1)
        assertEquals(false, loaded)
    }
}
