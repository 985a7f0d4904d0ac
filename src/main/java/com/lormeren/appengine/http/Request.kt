/*
 * GET is the only method, so a request is just its URL.
 */
package com.lormeren.appengine.http

enum class HttpMethod { GET }

class Request(val method: HttpMethod, val url: String)
