/*
 * Tests the HTTP helpers under Robolectric with a local MockWebServer. TrackedUrlLoader must
 * return the parsed body or a typed error status, and must record that status with a non-negative
 * load time. The shared Retrofit instance must use the QA host, one-second timeouts and a Gson
 * converter.
 */
package com.lormeren.appengine.http

import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HttpTest {
    data class Foo(val name: String)

    private val server = MockWebServer()

    @After
    fun tearDown() = server.shutdown()

    /**
     * Queues one response, runs a GET against it and returns whichever callback fired, either the
     * parsed object or the error's LoadStatus, together with the loader's metrics. The result is
     * read as soon as execute returns, so the loader is expected to call back before returning.
     */
    private fun load(response: MockResponse): Pair<Any?, LoadMetrics> {
        server.enqueue(response)
        val loader = TrackedUrlLoader(Request(HttpMethod.GET, server.url("/foo").toString()), 1)
        var outcome: Any? = null
        loader.execute(Foo::class.java, { outcome = it }, { outcome = it.status })
        return outcome to loader.metrics
    }

    @Test
    fun trackedUrlLoaderParsesTheBodyOrReportsATypedError() {
        val (foo, metrics) = load(MockResponse().setBody("""{"name":"bar"}"""))
        assertEquals(Foo("bar"), foo)
        assertEquals(LoadStatus.SUCCESS, metrics.status)

        // A blank body, an array where an object is wanted, a 500 and a server that never answers
        // each map to their own status.
        for ((response, status) in listOf(
            MockResponse().setBody("") to LoadStatus.EMPTY_RESPONSE_BODY_ERROR,
            MockResponse().setBody("[1]") to LoadStatus.DESERIALIZING_ERROR,
            MockResponse().setResponseCode(500).setBody("{}") to LoadStatus.ERROR,
            MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE) to LoadStatus.TIMEOUT
        )) {
            val (error, errorMetrics) = load(response)
            assertEquals(status, error)
            assertEquals(status, errorMetrics.status)
            assertTrue(errorMetrics.loadTimeInMillis!! >= 0)
        }
    }

    @Test
    fun retrofitTargetsTheQaHostWithOneSecondTimeouts() {
        val retrofit = NetworkUtils.getRetrofitInstance()
        val client = retrofit.callFactory() as OkHttpClient
        assertEquals("qa-environment.example", retrofit.baseUrl().host)
        assertEquals(1000, client.readTimeoutMillis)
        assertEquals(1000, client.connectTimeoutMillis)
        assertEquals(1000, client.writeTimeoutMillis)
        assertTrue(retrofit.converterFactories().any { it is retrofit2.converter.gson.GsonConverterFactory })
    }

    @Test
    fun qaHostResolvesThroughTheHostsSetting() {
        assertTrue(NetworkUtils.isDNSReachable())
    }
}
