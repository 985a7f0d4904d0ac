/*
 * Checks the requested network, which is the mediated one when mediation happened, against the
 * list by exact name.
 */
package com.lormeren.smartads.common

import com.lormeren.smartads.networkAd.NetworkAd

object VerificationStandardAdapterCloseAd {

    /**
     * Networks whose banner is gone once it is clicked.
     */
    private val networksClosingOnClick = listOf("Facebook")

    fun validationAdCloseCLick(networkAd: NetworkAd) = networkAd.requestedNetwork in networksClosingOnClick
}
