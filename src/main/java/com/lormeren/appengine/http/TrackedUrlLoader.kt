/*
 * Wraps a UrlLoader so each request is recorded in LoadMetrics and ends as either a Gson-decoded
 * object or a typed LoadError. execute marks the load as started, then sorts the response inside
 * the loader's callback. An HTTP 200 with a non-empty body is decoded. A 200 with a null or empty
 * body, a response error, or any other status becomes a LoadError. On each path exactly one of
 * onSuccess or onFailure is called.
 */
package com.lormeren.appengine.http

import com.google.gson.Gson

class TrackedUrlLoader(request: Request, timeoutInSec: Int?) {
    var metrics = LoadMetrics()
    private val urlLoader = UrlLoader(request, timeoutInSec)

    class LoadError(val status: LoadStatus, val msg: String? = null)

    fun <T> execute(
        classOfT: Class<T>,
        onSuccess: (result: T?) -> Unit,
        onFailure: (loadError: LoadError) -> Unit
    ) {
        metrics.onLoadStarted()
        urlLoader.execute { response ->
            if (response.httpStatus == 200) {
                val body = response.body
                if (body == null) {
                    val loadError = LoadError(LoadStatus.NULL_RESPONSE_BODY_ERROR)
                    metrics.onLoadError(loadError.status)
                    onFailure(loadError)
                } else if (body.isEmpty()) {
                    val loadError =
                        LoadError(LoadStatus.EMPTY_RESPONSE_BODY_ERROR)
                    metrics.onLoadError(loadError.status)
                    onFailure(loadError)
                } else {
                    val result = try {
                        // Success is recorded before decoding. A body that fails to parse is
                        // therefore counted both as a success and, below, as a
                        // DESERIALIZING_ERROR.
                        metrics.onLoadSuccess()
                        Gson().fromJson(body, classOfT)
                    } catch (e: Exception) {
                        val loadError =
                            LoadError(LoadStatus.DESERIALIZING_ERROR)
                        metrics.onLoadError(loadError.status)
                        onFailure(loadError)
                        // Returns only from the loader callback, which skips onSuccess after a
                        // decode failure.
                        return@execute
                    }
                    onSuccess(result)
                }
            } else if (response.error != null) {
                val loadError = toLoadError(response.error)
                metrics.onLoadError(loadError.status)
                onFailure(loadError)
            } else {
                // A non-200 status with no error object is recorded in metrics as ERROR. The
                // caller gets a GENERIC_ERROR with an empty message, which toLoadError also maps
                // to LoadStatus.ERROR.
                metrics.onLoadError(LoadStatus.ERROR)
                onFailure(
                    toLoadError(
                        Response.ResponseError(
                            Response.ResponseErrorStatus.GENERIC_ERROR,
                            ""
                        )
                    )
                )
            }
        }
    }

    /**
     * Maps the response error status to a LoadStatus and keeps the message. A null status yields
     * ERROR with no message.
     */
    private fun toLoadError(responseError: Response.ResponseError) = when (responseError.status) {
        null -> LoadError(LoadStatus.ERROR)
        Response.ResponseErrorStatus.TIMEOUT -> LoadError(
            LoadStatus.TIMEOUT,
            responseError.msg
        )
        Response.ResponseErrorStatus.GENERIC_ERROR -> LoadError(
            LoadStatus.ERROR,
            responseError.msg
        )
    }
}
