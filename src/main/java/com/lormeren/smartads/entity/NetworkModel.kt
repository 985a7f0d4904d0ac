/*
 * As a data class, NetworkModel keys maps by network name.
 */
package com.lormeren.smartads.entity

data class NetworkModel(val name: String)

/**
 * How many times a network may be asked for an ad.
 */
data class RequestCounterModel(val maxRequests: Int)
