/*
 * Builds a fresh client for each call and blocks on it. It reaches onResponse exactly once, with
 * either the status and body or a ResponseError.
 */
package com.lormeren.appengine.http

import android.util.Base64
import java.io.InterruptedIOException
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

/**
 * Runs the request on the calling thread and hands the answer to execute's callback.
 */
class UrlLoader(private val request: Request, private val timeoutInSec: Int? = null) {

    /**
     * The config server sends its body Base64-encoded; when set, the decoded text is handed on.
     */
    var hasDataEncrypted = false

    fun execute(onResponse: (Response) -> Unit) {
        val client = OkHttpClient.Builder()
        // A call timeout bounds the whole exchange; without timeoutInSec no call timeout is set.
        timeoutInSec?.let { client.callTimeout(it.toLong(), TimeUnit.SECONDS) }
        val call = client.build().newCall(
            okhttp3.Request.Builder().url(request.url).method(request.method.name, null).build()
        )
        val response = try {
            call.execute().use {
                val body = it.body?.string()
                Response(it.code, if (hasDataEncrypted && body != null) String(Base64.decode(body, Base64.DEFAULT)) else body)
            }
        } catch (e: InterruptedIOException) {
            Response(null, null, Response.ResponseError(Response.ResponseErrorStatus.TIMEOUT, e.message))
        } catch (e: Exception) {
            Response(null, null, Response.ResponseError(Response.ResponseErrorStatus.GENERIC_ERROR, e.message))
        }
        onResponse(response)
    }
}
