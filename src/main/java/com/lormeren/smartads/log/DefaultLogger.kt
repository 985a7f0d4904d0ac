/*
 * Adapts the appengine Logger. logValue STANDARD with name RegularAdLoader gives "[STANDARD
 * RegularAdLoader] msg", and with both null the brackets are empty.
 */
package com.lormeren.smartads.log

import com.lormeren.appengine.log.Logger

/**
 * Writes under the SmartAds tag, naming the class and, when given, the ad type.
 */
class DefaultLogger(name: String?, logValue: String? = null) : SmartAdsLogger {
    private val logger = Logger.getLogger("SmartAds", listOfNotNull(logValue, name).joinToString(" "))

    override fun verbose(msg: String) = logger.verbose(msg)
    override fun debug(msg: String) = logger.debug(msg)
    override fun error(msg: String) = logger.error(msg)
}
