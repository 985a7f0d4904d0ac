/*
 * Checks analytics output through Robolectric's log. The push token is logged only when the engine
 * is marked intranet. Ad revenue reaches FirebaseAnalytics as an ad_impression event whose
 * parameters print sorted by key.
 */
package com.lormeren.smartads

import android.os.Looper
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdFormat
import com.lormeren.appengine.AppEngine
import com.lormeren.appengine.firebasetoken.ManagerLogTokenFirebase
import com.lormeren.smartads.analytics.TrackAdRevenue
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class AnalyticsTest {

    private fun tokenLogs() = ShadowLog.getLogs().filter { it.msg.contains("Firebase Token: ") }

    @Test
    fun pushTokenIsLoggedOnIntranetBuildsOnly() {
        AppEngine.instance().isIntranet = false
        ManagerLogTokenFirebase.infoTokenLogger()
        // Idled so work posted to the main looper has run before the log is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(tokenLogs().isEmpty())

        AppEngine.instance().isIntranet = true
        ManagerLogTokenFirebase.infoTokenLogger()
        shadowOf(Looper.getMainLooper()).idle()
        // The token here is a random UUID, made of 36 hex digits and dashes.
        assertTrue(tokenLogs().single().msg.matches(Regex(".*Firebase Token: [0-9a-f-]{36}")))
    }

    @Test
    fun adRevenueIsSentAsAdImpressionInPlainDecimals() {
        val ad = object : MaxAd {
            override val adUnitId = "unit-1"
            override val format = MaxAdFormat.BANNER
            override val networkName = "AppLovin"
            override val revenue = 0.00001
        }
        // 0.00001 must print as 0.000010, in fixed six decimals rather than exponent form. A null
        // ad still logs the event, with its ad fields as null and no value.
        TrackAdRevenue.sendTrackerRevenue(ad, "standard")
        TrackAdRevenue.sendTrackerRevenue(null, "standard")
        assertEquals(listOf(
            "Logging event: ad_impression, params: ad_format=BANNER, ad_platform=appLovin, ad_source=AppLovin, " +
                    "ad_unit_name=unit-1, currency=USD, value=0.000010",
            "Logging event: ad_impression, params: ad_format=null, ad_platform=appLovin, ad_source=null, " +
                    "ad_unit_name=null, currency=USD"
        ), ShadowLog.getLogsForTag("FirebaseAnalytics").map { it.msg })
    }
}
