/*
 * Carries the state of one direct app install: the request list or raw JSON array, a reason and a
 * status.
 */
package com.dorritix.deviceagent.model.headset

import android.content.Context
import java.lang.ref.WeakReference
import org.json.JSONArray

/**
 * The context is held through a WeakReference, so this object does not keep it alive; status
 * defaults to 1.
 */
data class DirectAppInstallData(
    val context: WeakReference<Context>? = null,
    var appList: List<AppInstallRequest>? = null,
    var appJSONArray: JSONArray? = null,
    var reason: String? = null,
    var status: Int = 1,
)
