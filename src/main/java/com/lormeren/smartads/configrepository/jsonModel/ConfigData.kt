package com.lormeren.smartads.configrepository.jsonModel

/**
 * The banner's remote configuration.
 */
data class ConfigData(
    val networks: List<String>?,
    val tags: List<String>?,
    val placements: List<String>?,
    val retryIntervalInSec: Int,
    val bannerRefreshIntervalInSec: Int,
    val networkRequestTimeoutInSec: Int?
)
