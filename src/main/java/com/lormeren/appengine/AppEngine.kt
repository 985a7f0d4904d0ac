/*
 * A single shared holder, built eagerly. SmartAds.start fills in the activity here and other code
 * reads it. Remote config values are looked up by key and give null when absent.
 */
package com.lormeren.appengine

import android.app.Activity

/**
 * The app's side of the SDK: it sets the current activity, the build kind and the remote config
 * values it fetched; the ads register their trigger stats here.
 */
class AppEngine private constructor() {

    /**
     * Reading this before an activity is assigned throws.
     */
    lateinit var currentActivity: Activity
    var isIntranet = false
    val remoteConfig = mutableMapOf<String, String>()
    val adsTriggerStats = mutableListOf<Triple<String, String, Boolean>>()

    fun getStringRemoteConfig(key: String): String? = remoteConfig[key]

    fun registerAdsTriggerStats(trigger: String, placement: String, shown: Boolean) {
        adsTriggerStats.add(Triple(trigger, placement, shown))
    }

    companion object {
        private val instance = AppEngine()

        fun instance() = instance
    }
}
