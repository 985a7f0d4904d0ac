/*
 * Runs the Google User Messaging Platform consent flow and reads IAB TCF consent strings from the
 * default shared preferences to report GDPR status. showConsentInfoUpdate and showPrivacyCenter
 * both refresh consent information for the current activity, then load and show a form through
 * loadForm or loadFormUpdate. An unavailable form or any error ends in onOpenPrivacy, and a
 * dismissed form ends in onConsentInfo. consentInformation is shared state set by the show methods
 * and read inside loadForm. The remaining methods derive flags, counts and vendor lists from the
 * stored preference strings.
 */
package com.lormeren.appengine.privacymanager

import androidx.preference.PreferenceManager

import com.lormeren.appengine.AppEngine
import com.lormeren.appengine.log.Logger
import com.lormeren.appengine.privacymanager.jsonmodel.AdjustGdpr
import com.lormeren.appengine.privacymanager.jsonmodel.v3.ConsentListVO
import com.lormeren.appengine.privacymanager.jsonmodel.v3.IabVO
import com.lormeren.appengine.privacymanager.jsonmodel.v3.NetworkVO
import com.lormeren.appengine.privacymanager.model.resolver.AdjustPermissionCallBack
import com.google.android.ump.ConsentForm
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.UserMessagingPlatform

import java.util.ArrayList

object PrivacyGdpr {

    private val logger: Logger = Logger.getLogger("AppEngine [PRIVACY]", PrivacyGdpr::class.java.simpleName)

    /**
     * Replaced on each show call and read in the later UMP callbacks. It stays null until a show
     * method has run.
     */
    private var consentInformation: ConsentInformation? = null
    /**
     * Written only by loadFormUpdate.
     */
    private var consentForm: ConsentForm? = null

    /**
     * If a form is available, loadForm decides from the consent status whether to show it.
     * Otherwise, or on a request error, the caller gets onOpenPrivacy.
     */
    fun showConsentInfoUpdate(callback: IConsentInfo) {
        if (AppEngine.instance().isIntranet)
            logger.verbose("Init show form Google UMP")
        val parameters = ConsentRequestParameters.Builder().setTagForUnderAgeOfConsent(false).build()
        consentInformation = UserMessagingPlatform.getConsentInformation(AppEngine.instance().currentActivity)
        consentInformation?.requestConsentInfoUpdate(AppEngine.instance().currentActivity, parameters,
            {
                if (consentInformation?.isConsentFormAvailable == true) {
                    loadForm(callback)
                } else {
                    logger.verbose("loadForm isConsentFormAvailable => ${consentInformation?.isConsentFormAvailable}")
                    callback.onOpenPrivacy()
                }
            }, {
                if (AppEngine.instance().isIntranet)
                    logger.verbose("Form Google UMP error => ${it?.message}")
                callback.onOpenPrivacy()
            })
    }

    /**
     * Unlike showConsentInfoUpdate, an available form is always shown through loadFormUpdate,
     * whatever the current consent status.
     */
    fun showPrivacyCenter(callback: IConsentInfo) {
        if (AppEngine.instance().isIntranet)
            logger.verbose("Execute showPrivacyCenter")
        val parameters = ConsentRequestParameters.Builder().setTagForUnderAgeOfConsent(false).build()
        consentInformation = UserMessagingPlatform.getConsentInformation(AppEngine.instance().currentActivity)
        consentInformation?.requestConsentInfoUpdate(AppEngine.instance().currentActivity, parameters,
            {
                if (consentInformation?.isConsentFormAvailable == true) {
                    loadFormUpdate(callback)
                } else {
                    logger.verbose("loadForm isConsentFormAvailable => ${consentInformation?.isConsentFormAvailable}")
                    callback.onOpenPrivacy()
                }
            }, {
                if (AppEngine.instance().isIntranet)
                    logger.verbose("loadForm error => ${it?.message}")
                callback.onOpenPrivacy()
            })
    }

    private fun loadFormUpdate(callback: IConsentInfo) {
        UserMessagingPlatform.loadConsentForm(AppEngine.instance().currentActivity,
            { form ->
                consentForm = form
                // onConsentInfo fires when the form is dismissed, whether or not the dismiss
                // callback carries an error.
                form.show(AppEngine.instance().currentActivity) {
                    if (AppEngine.instance().isIntranet)
                        logger.verbose("loadForm => ${it?.message}")
                    callback.onConsentInfo()
                }
            }, {
                if (AppEngine.instance().isIntranet)
                    logger.verbose("loadForm error => ${it?.message}")
                callback.onOpenPrivacy()
            })
    }

    /**
     * Shows the form only while the consent status is REQUIRED or UNKNOWN. Any other status, such
     * as OBTAINED or NOT_REQUIRED, skips the form and reports onOpenPrivacy.
     */
    private fun loadForm(listener: IConsentInfo) {
        UserMessagingPlatform.loadConsentForm(AppEngine.instance().currentActivity,
            { form ->
                if (consentInformation?.consentStatus == ConsentInformation.ConsentStatus.REQUIRED
                    || consentInformation?.consentStatus == ConsentInformation.ConsentStatus.UNKNOWN
                ) {
                    form.show(AppEngine.instance().currentActivity) {
                        if (AppEngine.instance().isIntranet)
                            logger.verbose("form Google UMP => ${it?.message}")
                        listener.onConsentInfo()
                    }
                } else {
                    if (AppEngine.instance().isIntranet) {
                        logger.verbose("Form Google UMP status  => ${consentInformation?.consentStatus}")
                        consentInformation?.canRequestAds()
                    }
                    listener.onOpenPrivacy()
                }
            }, {
                if (AppEngine.instance().isIntranet)
                    logger.verbose("Form Google UMP error => ${it?.message}")
                listener.onOpenPrivacy()
            })
    }

    /**
     * Reads the preferences on the current activity's UI thread. When called from another thread,
     * the callback therefore runs later rather than before isGDPR returns.
     */
    fun isGDPR(callback: IStatusGdpr) {
        AppEngine.instance().currentActivity.runOnUiThread {
            val prefs =
                PreferenceManager.getDefaultSharedPreferences(AppEngine.instance().currentActivity)

            // The default "0" makes a missing vendor string count as registered, but with the
            // first vendor not consented.
            val stringGdprVendorConsents = prefs.getString("IABTCF_VendorConsents", "0")
            val stringGdprPurpose = prefs.getString("IABTCF_PurposeConsents", "")
            val stringGdprTcString = prefs.getString("IABTCF_TCString", "")
            var numberOfOne = 0; var numberOfZero = 0

            val isRegister = !(stringGdprVendorConsents.isNullOrEmpty())

            // Is 1 only when the vendor string exists and its first character is '1'; for example,
            // "0110" gives 0.
            val valIdGdpr = if (isRegister && stringGdprVendorConsents!![0] == '1') 1 else 0
            // Is 1 if any purpose is consented, so "0100" still counts.
            val isConsent = if (stringGdprPurpose?.contains("1") == true) 1 else 0

            if (!stringGdprPurpose.isNullOrEmpty()) {
                // Every character that is not '1' counts as a zero. For example, "1101" gives
                // three ones and one zero, so status 1; "1111" gives status 2; "0000" or an empty
                // string gives status 0.
                for (i in stringGdprPurpose.indices) {
                    if (stringGdprPurpose[i] == '1') {
                        numberOfOne += 1
                    } else {
                        numberOfZero += 1
                    }
                }
            }

            // 1 = partial consent, 2 = full consent, 0 = no consent
            val status = if (numberOfOne > 0 && numberOfZero > 0)
                1
            else if (numberOfOne > 0 && numberOfZero == 0)
                2
            else
                0

            // The boolean argument is true only when both the first vendor and at least one
            // purpose are consented. The TC string interpolates to "null" if getString returned
            // null.
            callback.onStatus(
                GdprDto(
                    valIdGdpr != 0 && isConsent != 0,
                    "${stringGdprTcString}",
                    status.toLong()
                )
            )
        }
    }

    /**
     * A non-empty purpose string needs at least three characters, since indices 1 and 2 are read.
     * Index 1 feeds both the second and fourth AdjustGdpr arguments; for example, "10110" gives
     * AdjustGdpr("1", "0", "1", "0"). A missing or empty string gives AdjustGdpr().
     */
    fun adjustGDPR(adjustPermissionCallBack: AdjustPermissionCallBack) {
        val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(AppEngine.instance().currentActivity)
        val gdprPref = sharedPrefs.getString("IABTCF_PurposeConsents", "")
        val networkUpdateMap: AdjustGdpr = if (gdprPref.isNullOrEmpty()) AdjustGdpr()
        else {
            val valFirebase = gdprPref[1]
            val valMetrica = gdprPref[2]
            val valPopup = gdprPref[1]
            AdjustGdpr("1", "$valFirebase", "$valMetrica", "$valPopup")
        }
        adjustPermissionCallBack.onPermissionAdjust(networkUpdateMap)
    }

    /**
     * True when no TC string is stored or the stored one is empty.
     */
    fun isNotRegisterGdpr(): Boolean {
        val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(AppEngine.instance().currentActivity)
        val gdprPref = sharedPrefs.getString("IABTCF_TCString", "")
        return gdprPref.isNullOrEmpty()
    }

    /**
     * Builds four purpose groups, and every vendor's status is copied from the same
     * gdprDto.isStatus. Only the monetization group carries gdprDto.idGdpr as its IAB vendor id;
     * the others use an empty id. Crashlytics appears both under analytics and in its own group.
     */
    fun getConsentListGdpr(gdprDto: GdprDto): ArrayList<ConsentListVO> {
        val consent = ArrayList<ConsentListVO>()
        val vendorsMonetization = ArrayList<NetworkVO>()
        vendorsMonetization.add(NetworkVO(name = "All", status = gdprDto.isStatus))
        consent.add(ConsentListVO(purpose = "monetization", vendors = vendorsMonetization, iab = IabVO(vendorId = "${gdprDto.idGdpr}")))

        val vendorsAnalytics = ArrayList<NetworkVO>()
        vendorsAnalytics.add(NetworkVO(name = "Adjust", status = gdprDto.isStatus))
        vendorsAnalytics.add(NetworkVO(name = "Crashlytics", status = gdprDto.isStatus))
        vendorsAnalytics.add(NetworkVO(name = "Firebase", status = gdprDto.isStatus))
        consent.add(ConsentListVO(purpose = "analytics", vendors = vendorsAnalytics, iab = IabVO(vendorId = "")))

        val vendorsPush = ArrayList<NetworkVO>()
        vendorsPush.add(NetworkVO(name = "OneSignal", status = gdprDto.isStatus))
        vendorsPush.add(NetworkVO(name = "Pushwoosh", status = gdprDto.isStatus))
        consent.add(ConsentListVO(purpose = "push", vendors = vendorsPush, iab = IabVO(vendorId = "")))

        val vendorsGdpr = ArrayList<NetworkVO>()
        vendorsGdpr.add(NetworkVO(name = "Crashlytics", status = gdprDto.isStatus))
        consent.add(ConsentListVO(purpose = "Crashlytics", vendors = vendorsGdpr, iab = IabVO(vendorId = "")))
        return consent
    }

}
