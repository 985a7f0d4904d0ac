/*
 * Requests the current Firebase Cloud Messaging registration token asynchronously. It logs the
 * token, or the failure message, at verbose level only when AppEngine.instance().isIntranet is
 * true.
 */
package com.lormeren.appengine.firebasetoken

import com.lormeren.appengine.AppEngine
import com.lormeren.appengine.log.Logger
import com.google.firebase.messaging.FirebaseMessaging

object ManagerLogTokenFirebase {

    private val logger: Logger = Logger.getLogger(
        ManagerLogTokenFirebase.toString(),
        ManagerLogTokenFirebase::class.java.name
    )

    fun infoTokenLogger() {
        // The listener runs once the token task completes, so the function returns at once and
        // gives the caller nothing.
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (task.isSuccessful) {
                val newToken: String = task.result
                if (AppEngine.instance().isIntranet)
                    logger.verbose("Firebase Token: $newToken")
            } else {
                if (AppEngine.instance().isIntranet)
                    logger.verbose("Fetching FCM registration token failed", task.exception?.message)
            }
        }
    }
}
