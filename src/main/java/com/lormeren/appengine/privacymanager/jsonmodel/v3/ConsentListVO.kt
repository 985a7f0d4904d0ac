/*
 * A consent purpose with its vendors' on/off statuses and its IAB vendor id.
 */
package com.lormeren.appengine.privacymanager.jsonmodel.v3

data class ConsentListVO(val purpose: String, val vendors: List<NetworkVO>, val iab: IabVO)

data class IabVO(val vendorId: String)

data class NetworkVO(val name: String, val status: Boolean)
