package com.dorritix.deviceagent.model.headset

import java.io.File

/**
 * container class for application install requests
 *
 * Holds the download url, app name and package name of a request, along with the downloaded apk file and a reason
 * that can be updated as the request is processed.
 */
data class AppInstallRequest (
    val url: String? = null,
    val name: String? = null,
    val packageName: String? = null,
    var apk: File? = null,
    var reason: String? = null,
)
