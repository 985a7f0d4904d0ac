/*
 * A three-level logging contract that DefaultLogger implements over the appengine Logger.
 */
package com.lormeren.smartads.log

interface SmartAdsLogger {
    fun verbose(msg: String)
    fun debug(msg: String)
    fun error(msg: String)
}
