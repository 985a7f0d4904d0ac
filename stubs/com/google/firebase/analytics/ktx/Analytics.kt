// Stand-in for Firebase Analytics' Kotlin extensions (Firebase needs Google's servers).
package com.google.firebase.analytics.ktx

import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.ktx.Firebase

private val analytics = FirebaseAnalytics()

val Firebase.analytics: FirebaseAnalytics
    get() = com.google.firebase.analytics.ktx.analytics

class ParametersBuilder {
    val bundle = Bundle()

    /**
     * Takes strings only; the real builder also takes Long and Double.
     */
    fun param(key: String, value: String) = bundle.putString(key, value)
}
