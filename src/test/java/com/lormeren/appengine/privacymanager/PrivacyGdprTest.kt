/*
 * Drives PrivacyGdpr on a Robolectric activity. The consent form used here writes the IAB TCF keys
 * to the default SharedPreferences. Tests either answer that dialog or write the keys directly
 * with store. They then check the callbacks fired, the stored purposes, the GdprDto, the Adjust
 * permissions, the registration flag and the consent list.
 */
package com.lormeren.appengine.privacymanager

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Looper
import androidx.preference.PreferenceManager
import com.lormeren.appengine.AppEngine
import com.lormeren.appengine.privacymanager.jsonmodel.AdjustGdpr
import com.lormeren.appengine.privacymanager.model.resolver.AdjustPermissionCallBack
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class PrivacyGdprTest {
    private lateinit var activity: Activity
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(activity)
    private val answers = mutableListOf<String>()
    private val callback = object : IConsentInfo {
        override fun onConsentInfo() { answers += "consent" }
        override fun onOpenPrivacy() { answers += "privacy" }
    }

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        AppEngine.instance().currentActivity = activity
    }

    /**
     * Idles the main looper before the click, so a dialog shown through posted work exists. It
     * idles again after the click, so work posted by the click has run before the asserts.
     */
    private fun answerDialog(button: Int) {
        shadowOf(Looper.getMainLooper()).idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun store(tcString: String, purposes: String, vendors: String) = prefs.edit()
        .putString("IABTCF_TCString", tcString).putString("IABTCF_PurposeConsents", purposes)
        .putString("IABTCF_VendorConsents", vendors).commit()

    /**
     * isGDPR must answer before returning, or dto stays null and the !! fails the test.
     */
    private fun status(): GdprDto {
        var dto: GdprDto? = null
        PrivacyGdpr.isGDPR(object : IStatusGdpr { override fun onStatus(gdprDto: GdprDto) { dto = gdprDto } })
        return dto!!
    }

    @Test
    fun consentFormShowsOnlyWhileConsentIsRequired() {
        PrivacyGdpr.showConsentInfoUpdate(callback)
        answerDialog(DialogInterface.BUTTON_POSITIVE)
        assertEquals(listOf("consent"), answers)
        assertEquals("1111111111", prefs.getString("IABTCF_PurposeConsents", ""))

        // A TCString is stored now, so consent is no longer required. The second call must open
        // privacy instead, and the first dialog stays the only one shown.
        PrivacyGdpr.showConsentInfoUpdate(callback)
        assertEquals(listOf("consent", "privacy"), answers)
        assertEquals(1, ShadowDialog.getShownDialogs().size)
    }

    @Test
    fun privacyCenterShowsTheFormEvenWithConsentStored() {
        store("tc", "1111", "1")
        PrivacyGdpr.showPrivacyCenter(callback)
        answerDialog(DialogInterface.BUTTON_NEGATIVE)
        assertEquals(listOf("consent"), answers)
        assertEquals("0000000000", prefs.getString("IABTCF_PurposeConsents", ""))
        // Rejecting stores ten zeros, so the status must be false with a count of 0 and carry the
        // TCString the form just wrote.
        assertEquals(GdprDto(false, prefs.getString("IABTCF_TCString", "")!!, 0), status())
    }

    @Test
    fun isGdprGivesTheStatusOfTheStoredPurposes() {
        assertEquals(GdprDto(false, "", 0), status())
        store("tc", "1111", "1")
        // 1111 must give 2 and 1101 must give 1, so the last field is not the number of consented
        // purposes.
        assertEquals(GdprDto(true, "tc", 2), status())
        store("tc", "1101", "1")
        assertEquals(GdprDto(true, "tc", 1), status())
    }

    @Test
    fun adjustGdprReadsPermissionsFromTheStoredPurposes() {
        var adjust: AdjustGdpr? = null
        val adjustCallback = object : AdjustPermissionCallBack {
            override fun onPermissionAdjust(adjustGdpr: AdjustGdpr) { adjust = adjustGdpr }
        }
        PrivacyGdpr.adjustGDPR(adjustCallback)
        assertEquals(AdjustGdpr(), adjust)
        store("tc", "1011", "1")
        PrivacyGdpr.adjustGDPR(adjustCallback)
        // 1011 must give "1", "0", "1", "0", so the fields do not copy the purposes position by
        // position.
        assertEquals(AdjustGdpr("1", "0", "1", "0"), adjust)
    }

    @Test
    fun registrationFollowsTheStoredTcString() {
        assertTrue(PrivacyGdpr.isNotRegisterGdpr())
        store("tc", "1", "1")
        assertFalse(PrivacyGdpr.isNotRegisterGdpr())
    }

    @Test
    fun consentListGivesFourPurposesWithTheStatusOnEveryVendor() {
        val list = PrivacyGdpr.getConsentListGdpr(GdprDto(true, "id", 2))
        // Purposes come in this fixed order, and only the first carries the dto's id as vendorId.
        // A true dto marks every vendor true.
        assertEquals(listOf("monetization", "analytics", "push", "Crashlytics"), list.map { it.purpose })
        assertEquals(listOf("id", "", "", ""), list.map { it.iab.vendorId })
        assertTrue(list.flatMap { it.vendors }.all { it.status })
    }
}
