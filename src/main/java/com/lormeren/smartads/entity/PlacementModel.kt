/*
 * Records that pair a placement name with its networks and tags, its loader or its metrics buffer.
 * The loader and metrics records are plain classes, so they compare by identity, not by content.
 */
package com.lormeren.smartads.entity

import com.lormeren.smartads.adloader.AdLoader
import com.lormeren.smartads.adloader.interceptor.impl.AdLoaderMetricsBuffer

data class PlacementModel(val placement: String)

/**
 * The networks and tags that load the ads of one placement.
 */
data class PlacementNetworkAdModel(val placement: String, val networks: List<String>, val tags: List<String>)

class PlacementLoaderModel(val placement: String, val loader: AdLoader)

class PlacementMetricModel(val placement: String, val metrics: AdLoaderMetricsBuffer)
