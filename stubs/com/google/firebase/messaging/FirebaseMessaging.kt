// Stand-in for Firebase Cloud Messaging (it needs Google's servers): the registration token is
// made on the device, once per app run.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseMessaging private constructor() {
    /**
     * A random UUID, not a token issued by Firebase servers.
     */
    private val registrationToken = UUID.randomUUID().toString()

    val token: Task<String>
        get() = Tasks.forResult(registrationToken)

    companion object {
        private val instance = FirebaseMessaging()

        fun getInstance() = instance
    }
}
