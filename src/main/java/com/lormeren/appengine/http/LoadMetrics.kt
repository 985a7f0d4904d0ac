/*
 * onLoadStarted must come first: it clears the last outcome and stamps the start time. Either
 * ending call then sets the status and the elapsed time. For example, a load started at 1000 ms
 * and ended at 1250 ms gives 250.
 */
package com.lormeren.appengine.http

enum class LoadStatus {
    SUCCESS, NULL_RESPONSE_BODY_ERROR, EMPTY_RESPONSE_BODY_ERROR, DESERIALIZING_ERROR, TIMEOUT, ERROR
}

/**
 * The outcome of the last load and how long it took.
 */
class LoadMetrics {
    var status: LoadStatus? = null
        private set
    var loadTimeInMillis: Long? = null
        private set
    private var startTime = 0L

    fun onLoadStarted() {
        startTime = System.currentTimeMillis()
        status = null
        loadTimeInMillis = null
    }

    fun onLoadSuccess() = onLoadEnded(LoadStatus.SUCCESS)

    fun onLoadError(status: LoadStatus) = onLoadEnded(status)

    private fun onLoadEnded(status: LoadStatus) {
        this.status = status
        loadTimeInMillis = System.currentTimeMillis() - startTime
    }
}
