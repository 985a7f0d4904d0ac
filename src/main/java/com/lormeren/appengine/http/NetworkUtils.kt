/*
 * Builds a Retrofit client with a Gson converter on top of an OkHttp client whose read, connect
 * and write timeouts are each one second. It also checks whether the same host name resolves
 * through DNS.
 */
package com.lormeren.appengine.http

import java.net.InetAddress
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class NetworkUtils {

    companion object {
        /**
         * A new Retrofit and OkHttp client are built on every call and nothing is cached, so
         * callers that want to reuse one must keep it themselves.
         */
        fun getRetrofitInstance(): Retrofit {
            return Retrofit.Builder()
                .baseUrl("https://qa-environment.example")
                .client(createOkHttp())
                .addConverterFactory(GsonConverterFactory.create())
                .build()
        }

        private fun createOkHttp(): OkHttpClient {
            val client = OkHttpClient.Builder()

            client.readTimeout(1, TimeUnit.SECONDS)
            client.connectTimeout(1, TimeUnit.SECONDS)
            client.writeTimeout(1, TimeUnit.SECONDS)

            return client.build()
        }


        /**
         * Only name resolution is tested, not a connection to the host. Exceptions other than
         * UnknownHostException are not caught here and reach the caller.
         */
        fun isDNSReachable(): Boolean {
            return try {
                val ip: InetAddress? = InetAddress.getByName("qa-environment.example")
                ip != null
            } catch (e: UnknownHostException) {
                false
            }
        }
    }


}
