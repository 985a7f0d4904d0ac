/*
 * Every permission defaults to denied, so a partial record only grants what it names.
 */
package com.lormeren.appengine.privacymanager.jsonmodel

/**
 * Per-tool permissions, "1" allowed and "0" not.
 */
data class AdjustGdpr(
    val adjust: String = "0",
    val firebase: String = "0",
    val metrica: String = "0",
    val popup: String = "0"
)

enum class Permission { ON, OFF }
