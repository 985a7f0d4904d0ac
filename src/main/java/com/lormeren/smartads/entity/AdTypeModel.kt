/*
 * logValue names the ad type in logs, and eventValue names it in event parameters.
 */
package com.lormeren.smartads.entity

enum class AdTypeModel(val logValue: String, val eventValue: String) {
    STANDARD("STANDARD", "standard")
}
