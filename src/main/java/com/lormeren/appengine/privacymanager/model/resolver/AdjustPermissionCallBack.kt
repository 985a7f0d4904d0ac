/*
 * A callback that is handed a per-tool permission record.
 */
package com.lormeren.appengine.privacymanager.model.resolver

import com.lormeren.appengine.privacymanager.jsonmodel.AdjustGdpr

interface AdjustPermissionCallBack {
    fun onPermissionAdjust(adjustGdpr: AdjustGdpr)
}
