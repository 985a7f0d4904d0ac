// Stand-in for Google's User Messaging Platform (a consent service that can't be had here): consent
// is required while no IABTCF_TCString is stored, and the form is a dialog that stores the IAB TCF
// keys of the choice made in the default SharedPreferences.
package com.google.android.ump

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import androidx.preference.PreferenceManager

class FormError(val message: String)

class ConsentRequestParameters private constructor() {
    class Builder {
        /**
         * The flag is ignored here, while real UMP sends it with the request.
         */
        fun setTagForUnderAgeOfConsent(underAgeOfConsent: Boolean) = this
        fun build() = ConsentRequestParameters()
    }
}

class ConsentInformation(context: Context) {
    object ConsentStatus {
        const val UNKNOWN = 0
        const val REQUIRED = 2
        const val OBTAINED = 3
    }

    private val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

    val consentStatus: Int
        get() = if (prefs.getString("IABTCF_TCString", "").isNullOrEmpty()) ConsentStatus.REQUIRED else ConsentStatus.OBTAINED
    val isConsentFormAvailable = true

    /**
     * Calls onSuccess at once with no server request, unlike UMP, which fetches the consent status
     * over the network.
     */
    fun requestConsentInfoUpdate(
        activity: Activity,
        parameters: ConsentRequestParameters,
        onSuccess: () -> Unit,
        onFailure: (FormError) -> Unit
    ) = onSuccess()

    /**
     * Only OBTAINED counts here; real UMP also allows ads when consent is not required.
     */
    fun canRequestAds() = consentStatus == ConsentStatus.OBTAINED
}

class ConsentForm {
    /**
     * Accept all stores ones for every purpose and vendor, reject all zeros.
     */
    fun show(activity: Activity, onDismissed: (FormError?) -> Unit) {
        val store = { choice: String ->
            val purposes = choice.repeat(10)
            val tcString = Base64.encodeToString("${System.currentTimeMillis()}.$purposes".toByteArray(),
                Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
            PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString("IABTCF_TCString", tcString)
                .putString("IABTCF_PurposeConsents", purposes)
                .putString("IABTCF_VendorConsents", purposes)
                .apply()
            onDismissed(null)
        }
        AlertDialog.Builder(activity)
            .setMessage("We and our partners use your data for ads and analytics.")
            .setPositiveButton("Accept all") { _, _ -> store("1") }
            .setNegativeButton("Reject all") { _, _ -> store("0") }
            .setCancelable(false)
            .show()
    }
}

object UserMessagingPlatform {
    fun getConsentInformation(context: Context) = ConsentInformation(context)

    fun loadConsentForm(context: Context, onLoaded: (ConsentForm) -> Unit, onFailure: (FormError) -> Unit) =
        onLoaded(ConsentForm())
}
