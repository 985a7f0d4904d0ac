/*
 * Callbacks for consent screens and GDPR status, and the status record passed to onStatus.
 */
package com.lormeren.appengine.privacymanager

interface IConsentInfo {
    fun onConsentInfo()
    fun onOpenPrivacy()
}

interface IStatusGdpr {
    fun onStatus(gdprDto: GdprDto)
}

data class GdprDto(val isStatus: Boolean, val idGdpr: String, val status: Long)
