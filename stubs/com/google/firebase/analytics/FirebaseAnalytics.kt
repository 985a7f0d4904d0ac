// Stand-in for Firebase Analytics (it needs Google's servers): events go to the log.
package com.google.firebase.analytics

import android.os.Bundle
import android.util.Log

class FirebaseAnalytics {
    fun logEvent(name: String, params: Bundle?) {
        // Non-string values print as null here.
        Log.i("FirebaseAnalytics", "Logging event: $name, params: " +
                params?.keySet()?.sorted()?.joinToString { "$it=${params.getString(it)}" })
    }
}
