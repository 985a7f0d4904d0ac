/*
 * Shared helpers for the ad code: describing a NetworkAd and branching on whether it is mediated,
 * running code on the main thread, finding views by resource name, and posting events to an
 * EventDispatcher with a debug log line. An ad counts as mediated whenever definedNetwork differs
 * from requestedNetwork, and info, asNotMediated and asMediated all apply that same test.
 * findViewByName signals a failed lookup with an exception, which hasViewWithName turns into
 * false.
 */
package com.lormeren.smartads.common

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import com.lormeren.appengine.eventdispatcher.EventDispatcher
import com.lormeren.appengine.log.Logger
import com.lormeren.appengine.privacymanager.jsonmodel.Permission
import com.lormeren.smartads.log.SmartAdsLogger
import com.lormeren.smartads.networkAd.NetworkAd

/**
 * Example: level 2, both networks "A" and tag "t" give "[level = 2] [network = A] [tag = t]". With
 * "B" as the requested network, the second part lists mediation, mediated and both tags instead.
 */
internal fun NetworkAd.info() = "[level = ${this.level}] " +
        ((if (this.definedNetwork != this.requestedNetwork) null else "[network = ${this.definedNetwork}] [tag = ${this.definedTag}]")
            ?: "[mediation = ${this.definedNetwork}] [mediated = ${this.requestedNetwork}] [mediationTag = ${this.definedTag}] [mediatedTag = ${this.requestedTag}]")

/**
 * Runs block and returns its result only for a non-mediated ad, and returns null otherwise;
 * asMediated below does the reverse.
 */
internal fun <R : Any> NetworkAd.asNotMediated(block: (NetworkAd) -> R): R? =
    if (this.definedNetwork != this.requestedNetwork) null else block(this)

internal fun <R : Any> NetworkAd.asMediated(block: (NetworkAd) -> R): R? =
    if (this.definedNetwork != this.requestedNetwork) block(this) else null

internal fun Permission.consent(): Boolean = when (this) {
    Permission.ON -> true
    else -> false
}

/**
 * block runs only on a null receiver, so it always receives null.
 */
internal fun <T> T?.isNull(block: (T?) -> Unit) {
    if(this == null)
        block(this)
}

/**
 * Runs code at once when already on the main thread, and otherwise posts it to the main looper to
 * run later.
 */
internal fun Any.runOnUIThread(activity: Activity, code: () -> Unit) {
    if (Looper.myLooper() == Looper.getMainLooper()) {
        code()
    } else {
        val handler = Handler(Looper.getMainLooper())
        handler.post {
            code()
        }
    }
}

/**
 * Always posts, even from the main thread, so code runs no sooner than delayMillis later.
 */
internal fun Any.runDelayed(code: () -> Unit, delayMillis: Long) {
    val handler = Handler(Looper.getMainLooper())
    handler.postDelayed({
        code()
    }, delayMillis)
}

@Throws(NoSuchFieldException::class)
internal fun Activity.findViewByName(name: String): ViewGroup {
    val elementId = resources.getIdentifier(
        name,
        "id",
        this.packageName
    )
    // An id that resolves to no view, or to a view that is not a ViewGroup, makes the cast null
    // and ends in the exception.
    val view = findViewById<View>(elementId) as? ViewGroup
    return view ?: throw NoSuchFieldException("ViewGroup not found (missing ViewGroup with id: $name)")
}

internal fun Activity.hasViewWithName(name: String): Boolean = try {
    findViewByName(name)
    true
} catch (e: NoSuchFieldException) {
    false
}

internal fun sendEvent(
    sender: Any,
    dispatcher: EventDispatcher,
    logger: SmartAdsLogger,
    eventName: String,
    paramMap: Map<String, Any>
) {
    logger.debug("Sending event: $eventName, parameters: $paramMap")
    dispatcher.postEvent(eventName, sender, paramMap)
}

internal fun Any.sendEvent(
    eventDispatcher: EventDispatcher,
    logger: Logger,
    eventType: String,
    eventMap: Map<String, Any>
) {
    logger.debug("Sending event: $eventType, parameters: $eventMap")
    eventDispatcher.postEvent(eventType, this, eventMap)
}

/**
 * Also treats the text "null" as empty, because that is what a string template produces from a
 * null value.
 */
internal fun String?.isNullOrEmpty(): Boolean {
    return this == null || this.isEmpty() || this == "null"
}

internal fun String.replaceSinglePercent(): String {
    // Replaces a "%" unless it is followed by one of "2345" and then a hex digit, so
    // URLDecoder does not reject it. "50%" becomes "50porcentagem", while "%20" stays.
    return this.replace(Regex("(%)(?![2-5][0-9A-Fa-f])"), "porcentagem")
}

fun sendEvent(
    sender: Any,
    logger: SmartAdsLogger,
    dispatcher: EventDispatcher,
    eventMap: Map<String, Any>
) {
    logger.debug("Sending event: AdvertisingEvent_AdRevenue, parameters: $eventMap")
    dispatcher.postEvent("AdvertisingEvent_AdRevenue", sender, eventMap)
}

internal fun Int.isNegative() = this < 0
internal fun Long.isNegative() = this < 0L
internal fun Int.isPositive() = this > 0
internal fun Long.isPositive() = this > 0L
fun Boolean.toInt() = if (this) 1 else 0
