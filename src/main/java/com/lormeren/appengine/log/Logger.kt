/*
 * Prefixes each message with the bracketed name under one tag. verbose adds the detail after a
 * colon, as in "[Loader] Loading: tag1".
 */
package com.lormeren.appengine.log

import android.util.Log

class Logger private constructor(private val tag: String, private val name: String) {

    fun verbose(msg: String, detail: String? = null) {
        Log.v(tag, "[$name] $msg" + (detail?.let { ": $it" } ?: ""))
    }

    fun debug(msg: String) {
        Log.d(tag, "[$name] $msg")
    }

    fun error(msg: String) {
        Log.e(tag, "[$name] $msg")
    }

    companion object {
        fun getLogger(tag: String, name: String) = Logger(tag, name)
    }
}
