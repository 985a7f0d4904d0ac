/*
 * Builds event parameter maps. The impression map is the click map plus the ad revenue and the
 * placement's loader results.
 */
package com.lormeren.smartads.helper

import com.lormeren.smartads.adloader.interceptor.impl.AdLoaderMetricsBuffer
import com.lormeren.smartads.common.asMediated
import com.lormeren.smartads.entity.AdTypeModel
import com.lormeren.smartads.networkAd.NetworkAd
import java.math.BigDecimal

/**
 * The parameters of the banner's events; null values are left out.
 */
internal object CustomEventHelper {

    fun buildImpressionParamMap(
        adType: AdTypeModel,
        placement: String,
        networkAd: NetworkAd,
        placementAdLoaderMetrics: AdLoaderMetricsBuffer?,
        adRevenueUsd: String?,
        networkName: String
    ): Map<String, Any> = buildClickParamMap(adType, placement, networkAd, networkName) +
            paramMapOf("adRevenueUsd" to adRevenueUsd, "loaderMetrics" to placementAdLoaderMetrics?.results)

    fun buildClickParamMap(
        adType: AdTypeModel,
        placement: String,
        networkAd: NetworkAd,
        networkName: String
    ): Map<String, Any> = paramMapOf(
        "adType" to adType.eventValue,
        "placement" to placement,
        "network" to networkAd.definedNetwork,
        "tag" to networkAd.definedTag,
        "level" to networkAd.level,
        "mediatedNetwork" to networkAd.asMediated { it.requestedNetwork },
        "mediatedTag" to networkAd.asMediated { it.requestedTag },
        "networkName" to networkName
    )

    fun buildTrackerRevenueParamMap(
        revenue: Double?,
        placement: String?,
        networkName: String?,
        adUnitId: String?
    ): Map<String, Any> = paramMapOf(
        "revenue" to revenue?.let { BigDecimal(it.toString()).toPlainString() },
        "placement" to placement,
        "networkName" to networkName,
        "adUnitId" to adUnitId
    )

    private fun paramMapOf(vararg params: Pair<String, Any?>): Map<String, Any> =
        params.mapNotNull { (key, value) -> value?.let { key to it } }.toMap()
}
