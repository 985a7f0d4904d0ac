/*
 * Reports one paid ad impression to Firebase Analytics as an "ad_impression" event. The event
 * carries the ad's unit id, format label and network name, a fixed platform name, USD as the
 * currency, and the revenue when there is one.
 */
package com.lormeren.smartads.analytics

import com.applovin.mediation.MaxAd
import com.lormeren.smartads.log.DefaultLogger
import com.lormeren.smartads.log.SmartAdsLogger
import com.google.firebase.analytics.ktx.ParametersBuilder
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import java.math.BigDecimal

object TrackAdRevenue {
    val logger: SmartAdsLogger = DefaultLogger(TrackAdRevenue::class.simpleName)

    fun sendTrackerRevenue(ad: MaxAd?, typeAd: String)  {
        logger.verbose("Initial Ad Revenue Paid - $typeAd")
        val firebaseAnalytics = Firebase.analytics
        val params = ParametersBuilder()
        params.param("ad_platform", "appLovin")
        params.param("ad_unit_name", "${ad?.adUnitId}")
        params.param("ad_format", "${ad?.format?.label}")
        params.param("ad_source", "${ad?.networkName}")
        // A null ad or revenue leaves out "value", and the other fields then hold the text "null".
        // BigDecimal.toPlainString avoids exponent notation, so a revenue of 1.2E-5 is sent as
        // "0.000012".
        ad?.revenue?.let { revenue ->
            BigDecimal(revenue.toString()).toPlainString().let {
                params.param("value", it)
            }
        }
        params.param("currency", "USD")
        logger.verbose("Finish Ad Revenue Paid - $typeAd ")
        firebaseAnalytics.logEvent("ad_impression", params.bundle)
    }
}
