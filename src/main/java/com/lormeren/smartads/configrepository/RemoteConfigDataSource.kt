/*
 * Fetches the SmartAds configuration for one application, country and version from a remote
 * endpoint and turns it into a ConfigData. The URL is rebuilt on each access of
 * urlCurrentEnvironment. A remote-config value, read once at construction, decides whether a SHA-1
 * of that value plus the application name goes into the path, and the current environment picks
 * the production or staging host. loadConfiguration moves the work onto AsyncTask's shared
 * executor, retrieveJsonFromURL does the GET and checks the status and body, and
 * tryToConvertJsonStringToConfigData parses the body with Gson. The results reach the caller
 * through its onSuccess and onFailure callbacks.
 */
package com.lormeren.smartads.configrepository

import android.content.Context
import android.os.AsyncTask
import com.google.gson.Gson
import com.lormeren.appengine.AppEngine
import com.lormeren.appengine.configuration.EnvironmentManager
import com.lormeren.appengine.http.HttpMethod
import com.lormeren.appengine.http.Request
import com.lormeren.appengine.http.UrlLoader
import com.lormeren.appengine.log.Logger
import com.lormeren.smartads.common.isNullOrEmpty
import com.lormeren.smartads.common.replaceSinglePercent
import com.lormeren.smartads.configrepository.jsonModel.ConfigData
import java.net.URLDecoder
import java.security.MessageDigest
import org.json.JSONException

/**
 * application, countryCode and version are copied into private fields and are used only to fill
 * the URL templates.
 */
internal class RemoteConfigDataSource(
    val context: Context,
    application: String,
    countryCode: String,
    version: String
) : ConfigDataSource {

    private val applicationRemoteConfig: String = application
    private val countryRemoteConfig: String = countryCode
    private val versionRemoteConfig: String = version

    /**
     * Read once when the object is built. A null or empty value, or the text "null", selects the
     * URL forms without the hashed path segment.
     */
    private val valueRemoteConfig: String? =
        AppEngine.instance().getStringRemoteConfig("smartads_config_version")
    fun sha1(input: String) = hashString("SHA-1", input)

    // Lowercase hex encoding of the digest of the UTF-8 input
    private fun hashString(type: String, input: String): String {
        val hexChars = "0123456789abcdef"
        val bytes = MessageDigest
            .getInstance(type)
            .digest(input.toByteArray())
        val result = StringBuilder(bytes.size * 2)

        bytes.forEach {
            val i = it.toInt()
            // Each byte becomes two hex digits, high nibble first. Masking with 0x0f removes the
            // sign extension from toInt, so byte -1 (0xFF) gives "ff" instead of a negative index.
            result.append(hexChars[i shr 4 and 0x0f])
            result.append(hexChars[i and 0x0f])
        }

        return result.toString()
    }

    /**
     * Example: remote value "7" and application "app" give "7app", and its SHA-1 hex becomes the
     * second path segment. Property initialisers run in order, so valueRemoteConfig is already set
     * here.
     */
    private val configVersion: String = valueRemoteConfig + applicationRemoteConfig

    private val INTRA =
        "https://config.example/client-service/mobile/config/banner/v5/%s?country=%s&version=%s"
    private val INTRA_WITH_SAVE_VERSION =
        "https://config.example/client-service/mobile/config/banner/v5/%s/%s?version=%s&country=%s"
    private val INTRA_TESTE =
        "http://config-staging.example/client-service/mobile/config/banner/v5/%s?country=%s&version=%s"
    private val INTRA_TESTE_WITH_SAVE_VERSION =
        "http://config-staging.example/client-service/mobile/config/banner/v5/%s/%s?version=%s&country=%s"

    /**
     * This will have the current url that will be used to load the ConfigData of the application.
     * It will change depending on what Environment the application is currently running.
     */
    val urlCurrentEnvironment: String
        get() {
            // The placeholder order differs between templates, so the saved-version forms pass
            // version before country, while the plain forms pass country before version.
            return if (!valueRemoteConfig.isNullOrEmpty()) {
                if (EnvironmentManager.currentEnvironment() == EnvironmentManager.Environment.EnvironmentProduction) {
                    String.format(
                        INTRA_WITH_SAVE_VERSION,
                        applicationRemoteConfig,
                        sha1(configVersion),
                        versionRemoteConfig,
                        countryRemoteConfig
                    )
                } else {
                    String.format(
                        INTRA_TESTE_WITH_SAVE_VERSION,
                        applicationRemoteConfig,
                        sha1(configVersion),
                        versionRemoteConfig,
                        countryRemoteConfig
                    )
                }
            } else {
                if (EnvironmentManager.currentEnvironment() == EnvironmentManager.Environment.EnvironmentProduction) {
                    String.format(
                        INTRA,
                        applicationRemoteConfig,
                        countryRemoteConfig,
                        versionRemoteConfig
                    )
                } else {
                    String.format(
                        INTRA_TESTE,
                        applicationRemoteConfig,
                        countryRemoteConfig,
                        versionRemoteConfig
                    )
                }
            }
        }

    /**
     * The request and the callbacks run off the caller's thread. onSuccess and onFailure are
     * called straight from the loader's callback, with no switch back to the main thread here.
     */
    override fun loadConfiguration(
        onSuccess: (ConfigData) -> Unit,
        onFailure: () -> Unit
    ) {
        logger.debug("request: $urlCurrentEnvironment")
        AsyncTask.execute {
            val onRequestSuccess = { body: String ->
                try {
                    // A null from parsing falls through to onFailure. The surrounding catch also
                    // turns an exception thrown inside onSuccess into a call to onFailure.
                    this.tryToConvertJsonStringToConfigData(body)?.let {
                        onSuccess(it)
                    } ?: onFailure()
                } catch (e: Exception) {
                    onFailure()
                }
            }
            val onRequestError = {
                onFailure()
            }
            retrieveJsonFromURL(onRequestSuccess, onRequestError)
        }
    }

    private fun retrieveJsonFromURL(
        onRequestSuccess: (String) -> Unit,
        onRequestError: () -> Unit
    ) {
        val request = Request(HttpMethod.GET, urlCurrentEnvironment)
        val urlLoader = UrlLoader(request)
        urlLoader.hasDataEncrypted = true
        urlLoader.execute { response ->
            if (response.httpStatus == 200) {
                response.body?.let { responseBody ->
                    logger.debug("[CONFIG] SmartAds remote configuration")
                    // Only the logged copy is URL-decoded, and the raw body is what gets parsed.
                    // replaceSinglePercent keeps a stray "%" from making the decoder throw.
                    logger.verbose(URLDecoder.decode(responseBody.replaceSinglePercent(), "UTF-8"))

                    // This uses the package's own isNullOrEmpty, so a body that is exactly "null"
                    // is also rejected.
                    if (responseBody.isNullOrEmpty()) {
                        logger.error("[CONFIG] The response body is null or empty")
                        onRequestError()
                    } else {
                        onRequestSuccess(responseBody)
                    }
                } ?: run {
                    logger.error("[CONFIG] The response body is null")
                    onRequestError()
                }
            } else {
                logger.error("[CONFIG] HTTP Response error status: ${response.httpStatus}")
                onRequestError()
            }
        }
    }

    /**
     * Declared after the other properties, but it is used only from methods, so it is set before
     * any request logs.
     */
    private val logger: Logger = Logger.getLogger("SmartAds", this.javaClass.simpleName)

    /**
     * Try to create an instance of ConfigData from a JSON.
     */
    private fun tryToConvertJsonStringToConfigData(jsonString: String): ConfigData? {
        var response: ConfigData? = null
        try {
            // Any parse failure is logged and leaves response null, which loadConfiguration
            // reports through onFailure.
            response = Gson().fromJson(jsonString, ConfigData::class.java)
        } catch (e: JSONException) {
            logger.error("[CONFIG] Error while trying to load remote configuration: ${e.message}")
        } catch (e: Exception) {
            e.printStackTrace()
            logger.error("[CONFIG] Unknown error while trying to load remote configuration: ${e.message}")
        }
        return response
    }
}
