/*
 * The shared contract for ad type controllers: placements, format, trigger name, and lifecycle
 * calls that the owner drives along with the activity.
 */
package com.lormeren.smartads.adtype

import android.app.Activity

interface AdTypeController {
    var placements: List<String>?
    val controllerListener: AdTypeControllerListener
    val adFormat: String
    var triggerName: String?

    fun setActivity(activity: Activity)
    fun pause()
    fun resume()
    fun destroy()
}

/**
 * Handed in by the app that creates a controller.
 */
interface AdTypeControllerListener
