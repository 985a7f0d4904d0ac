/*
 * Runs one banner round end to end: it points the SDK at staging on the intranet, records each
 * event type the dispatcher posts, starts the stub server, enables the banner once it arrives, and
 * pumps the main looper until an impression shows up or ten seconds pass.
 */
package com.lormeren.example

import android.app.Activity
import android.os.Looper
import com.lormeren.appengine.AppEngine
import com.lormeren.appengine.configuration.EnvironmentManager
import com.lormeren.appengine.eventdispatcher.EventDispatcher
import com.lormeren.configserver.ConfigServer
import com.lormeren.smartads.SmartAds
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * An app's part, under Robolectric: it starts the SDK against the stub config server, shows the
 * banner and prints the events it gets.
 */
@RunWith(RobolectricTestRunner::class)
class BannerExample {

    @Test
    fun run() {
        // Sends android.util.Log output to standard out so the SDK's log lines show up.
        ShadowLog.stream = System.out
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        AppEngine.instance().isIntranet = true
        EnvironmentManager.environment = EnvironmentManager.Environment.EnvironmentStaging
        val events = mutableListOf<String>()
        val dispatcher = EventDispatcher()
        dispatcher.addListener { type, _, params ->
            println("EVENT $type $params")
            events += type
        }
        val server = ConfigServer().apply { start() }
        SmartAds.start(activity, "demo", "BR", "1.0", dispatcher) { banner -> banner.enable() }
        val deadline = System.currentTimeMillis() + 10_000
        // Robolectric runs posted main-looper work only when the looper is idled, so each pass
        // drains that work and then sleeps 20 ms. Without an impression the loop gives up after
        // 10000 ms.
        while ("AdvertisingEvent_Impression" !in events && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        server.stop()
        println("Events received: $events")
    }
}
