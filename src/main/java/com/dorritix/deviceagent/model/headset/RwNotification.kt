/*
 * Describes a notification by integer ID, channel ID and channel name; only groupId is nullable
 * and reassignable.
 */
package com.dorritix.deviceagent.model.headset

data class RwNotification(
    val id: Int,
    val channelId: String,
    val channelName: String,
    var groupId: String?
)
