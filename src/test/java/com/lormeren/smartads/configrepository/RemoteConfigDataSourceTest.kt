/*
 * Runs RemoteConfigDataSource and SmartAds.start against ConfigServer, which serves files from a
 * temporary folder on loopback port 80, with the environment set to staging. Tests check which
 * files parse and how the request URL is built. They also check that a started SDK shows a banner
 * from the served configuration.
 */
package com.lormeren.smartads.configrepository

import android.app.Activity
import android.os.Looper
import com.lormeren.appengine.AppEngine
import com.lormeren.appengine.configuration.EnvironmentManager
import com.lormeren.appengine.configuration.EnvironmentManager.Environment
import com.lormeren.appengine.eventdispatcher.EventDispatcher
import com.lormeren.configserver.ConfigServer
import com.lormeren.smartads.SmartAds
import com.lormeren.smartads.configrepository.jsonModel.ConfigData
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RemoteConfigDataSourceTest {
    @get:Rule
    val folder = TemporaryFolder()
    private lateinit var server: ConfigServer
    private lateinit var activity: Activity
    /**
     * The ConfigData that known.json must parse into.
     */
    private val known = ConfigData(listOf("AppLovin"), listOf("", "unit-1"), listOf("home"), 10, 30, 5)

    @Before
    fun setUp() {
        folder.newFile("known.json").writeText("""{"networks":["AppLovin"],"tags":["","unit-1"],"placements":["home"],
            "retryIntervalInSec":10,"bannerRefreshIntervalInSec":30,"networkRequestTimeoutInSec":5}""")
        folder.newFile("broken.json").writeText("not json")
        folder.newFile("percent.json").writeText("""{"placements":["10%,20%"]}""")
        server = ConfigServer(80, folder.root).apply { start() }
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        AppEngine.instance().currentActivity = activity
        // Cleared so a config version saved by another test does not change the URL.
        AppEngine.instance().remoteConfig.clear()
        EnvironmentManager.environment = Environment.EnvironmentStaging
    }

    @After
    fun tearDown() = server.stop()

    /**
     * Blocks until either callback fires or ten seconds pass. Failure and timeout both return
     * null.
     */
    private fun load(application: String): ConfigData? {
        val done = CountDownLatch(1)
        var config: ConfigData? = null
        RemoteConfigDataSource(activity, application, "BR", "1.0").loadConfiguration({
            config = it
            done.countDown()
        }, { done.countDown() })
        done.await(10, TimeUnit.SECONDS)
        return config
    }

    @Test
    fun loadsTheApplicationsConfigurationOrFails() {
        // An unknown application gets a 404 and non-JSON fails, both giving null. A placement with
        // percent signs survives as written. A saved config version still loads known, because the
        // server ignores the extra path segment.
        assertEquals(known, load("known"))
        assertNull(load("unknown"))
        assertNull(load("broken"))
        assertEquals(listOf("10%,20%"), load("percent")?.placements)
        AppEngine.instance().remoteConfig["smartads_config_version"] = "7"
        assertEquals(known, load("known"))
    }

    @Test
    fun urlFollowsTheEnvironmentAndTheSavedConfigVersion() {
        val path = "config-staging.example/client-service/mobile/config/banner/v5/known"
        // With no saved version, the URL ends in country then version. A saved version appends a
        // fixed path segment and puts version first, and production switches to https and the
        // non-staging host.
        assertEquals("http://$path?country=BR&version=1.0", RemoteConfigDataSource(activity, "known", "BR", "1.0").urlCurrentEnvironment)
        AppEngine.instance().remoteConfig["smartads_config_version"] = "7"
        val source = RemoteConfigDataSource(activity, "known", "BR", "1.0")
        assertEquals("http://$path/cbecefbf411ebea165dabb73ba5ca43c9176a12d?version=1.0&country=BR", source.urlCurrentEnvironment)
        EnvironmentManager.environment = Environment.EnvironmentProduction
        assertEquals("https://" + path.replace("config-staging", "config") + "/cbecefbf411ebea165dabb73ba5ca43c9176a12d?version=1.0&country=BR",
            source.urlCurrentEnvironment)
    }

    @Test
    fun startBuildsTheBannerFromTheConfiguration() {
        val impressions = mutableListOf<Map<String, Any>>()
        val dispatcher = EventDispatcher()
        dispatcher.addListener { type, _, params -> if (type == "AdvertisingEvent_Impression") impressions += params }
        SmartAds.start(activity, "known", "BR", "1.0", dispatcher) { it.enable() }
        val deadline = System.currentTimeMillis() + 10_000
        // The response arrives asynchronously while banner work runs on the main looper. The loop
        // therefore idles the looper and sleeps until an impression arrives or ten seconds pass.
        while (impressions.isEmpty() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        // The blank first tag fails, so unit-1 at level 1 is shown for placement home.
        assertEquals(listOf("home", "unit-1", 1), impressions.single().let { listOf(it["placement"], it["tag"], it["level"]) })
    }
}
