/*
 * A ContentObserver that ends the provider's live updates when a matching change arrives.
 */
package com.dorritix.deviceagent.provider

import android.database.ContentObserver
import android.net.Uri
import android.os.Handler

/**
 * This is a class implementation of a ContentObserver
 * (see https://developer.android.com/reference/android/database/ContentObserver)
 *
 */
class LiveUpdateObserver (
    private val uriToLiveUpdate : Uri,
    private val provider : ConfigurationProvider,
    handler: Handler?) : ContentObserver(handler){

    override fun onChange(selfChange: Boolean, uri: Uri?) {
        super.onChange(selfChange, uri)

        uri ?: return

        // Only fragments are compared, so any URIs with equal fragments match, including two URIs
        // whose fragments are both null.
        if(uri.fragment == uriToLiveUpdate.fragment){
            provider.stopLiveUpdateObservers(uri)
        }
    }

}
