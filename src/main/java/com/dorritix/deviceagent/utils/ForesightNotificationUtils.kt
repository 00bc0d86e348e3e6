/*
 * Posts and updates one low-priority system notification whose id, channel and optional group come
 * from the RwNotification passed in. Creating an instance registers a low-importance channel at
 * once, while the builder and the NotificationManagerCompat are only created on first use. Each
 * build or update method changes the one shared builder and reposts it under the same id. Later
 * calls therefore replace the shown notification and keep settings from earlier calls, such as a
 * progress bar or inbox style. destroy removes the channel as a whole, not one notification.
 */
package com.dorritix.deviceagent.utils

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.dorritix.deviceagent.model.headset.RwNotification

/**
 *
 * ForesightNotificationUtils presents system notifications to the user.
 *
 *
 */
class ForesightNotificationUtils(
    private val title: String,
    private val text: String,
    private val context: Context,
    private val notify: RwNotification,
    private val iconId: Int
) {

    companion object {
        private const val TAG = "ForesightNotificationUtils"
        private const val NOTIFICATION_NAME = "DorriTix Cloud App Sync"
    }

    private val builder: NotificationCompat.Builder by lazy {
        NotificationCompat.Builder(context, notify.channelId)
            .setContentTitle(title)
            .setContentText(text)
            .setSmallIcon(iconId)
            .apply {
                // The notification joins a group only when groupId is neither null nor empty;
                // otherwise it stays ungrouped.
                notify.groupId?.takeIf { it.isNotEmpty() }?.let { setGroup(it) }
            }
            .setPriority(NotificationCompat.PRIORITY_LOW)
    }

    private val notificationManager: NotificationManagerCompat by lazy {
        NotificationManagerCompat.from(context)
    }

    /**
     * The channel has to exist before anything is posted on it, so it is registered in the
     * constructor ahead of every build or update call.
     */
    init {
        val notificationChannel = NotificationChannel(
            notify.channelId,
            notify.channelName,
            NotificationManager.IMPORTANCE_LOW
        )
        val systemNotificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        systemNotificationManager.createNotificationChannel(notificationChannel)
    }

    fun buildProgressNotification(): ForesightNotificationUtils = apply {
        // A maximum of 100 with current 0 and a determinate bar shows an empty bar, which
        // updateProgress later fills.
        builder.setProgress(100, 0, false)
        notificationManager.notify(notify.id, builder.build())
    }

    fun buildDefaultNotification(): ForesightNotificationUtils = apply {
        notificationManager.notify(notify.id, builder.build())
    }

    /**
     * Each string in the set becomes one line of the expanded view, in the set's iteration order;
     * being a set, repeated messages appear once.
     */
    fun buildExpandableNotification(messageToNotify: Set<String>): ForesightNotificationUtils =
        apply {
            val style = NotificationCompat.InboxStyle()
            for (message in messageToNotify) {
                style.addLine(message)
            }
            builder.setStyle(style)
            notificationManager.notify(notify.id, builder.build())
        }


    fun updateContentText(text: String) {
        builder.setContentText(text)
        notificationManager.notify(notify.id, builder.build())
    }

    /**
     * A null or empty title or text leaves the earlier value in place; for example
     * updateProgress(200, 50, null, "Sync") shows the bar a quarter full under the new title with
     * the old text.
     */
    fun updateProgress(max: Int, current: Int, text: String?, title: String?) {
        Log.d(TAG, "Updating progress: Text = $text, Title = $title")

        title?.takeIf { it.isNotEmpty() }?.let { builder.setContentTitle(it) }
        text?.takeIf { it.isNotEmpty() }?.let { builder.setContentText(it) }

        builder.setProgress(max, current, false)
        notificationManager.notify(notify.id, builder.build())
    }

    fun destroy() {
        notificationManager.deleteNotificationChannel(notify.channelId)
    }
}
