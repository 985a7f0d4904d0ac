/*
 * Any HTTP status, error codes included, keeps its code and body; only a failed call carries a
 * ResponseError.
 */
package com.lormeren.appengine.http

/**
 * httpStatus and body are null when no answer came; error then says why.
 */
class Response(val httpStatus: Int?, val body: String?, val error: ResponseError? = null) {

    class ResponseError(val status: ResponseErrorStatus?, val msg: String?)

    enum class ResponseErrorStatus { TIMEOUT, GENERIC_ERROR }
}
