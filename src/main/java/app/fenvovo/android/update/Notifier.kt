/*
 * Creates one notification channel and one notification under a fixed id, so each post replaces
 * the last and cancel removes it. The channel has to exist before post runs, since the builder
 * names it and the platform drops notifications sent to an unknown channel. A tap starts
 * MainActivity and dismisses the notification.
 */
package app.fenvovo.android.update

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import app.fenvovo.android.MainActivity
import app.fenvovo.android.R

/** The one "updates available" notification and its channel. */
object Notifier {
    const val CHANNEL = "updates"
    /**
     * post and cancel both use this id; a second id would leave two notifications up.
     */
    private const val NOTIFICATION_ID = 1

    private fun manager(context: Context) =
        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    fun createChannel(context: Context) {
        val channel = NotificationChannel(
            CHANNEL,
            context.getString(R.string.channel_updates),
            NotificationManager.IMPORTANCE_DEFAULT,
        )
        channel.description = context.getString(R.string.channel_updates_desc)
        manager(context).createNotificationChannel(channel)
    }

    /** Posts (or replaces) the notification for [count] pending updates; a tap opens the hub. */
    fun post(context: Context, count: Int) {
        // Request code 0 and the same intent give every post the same PendingIntent.
        val open = PendingIntent.getActivity(
            context,
            0,
            Intent(context, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE,
        )
        // count picks the plural form and fills its number, so 1 gives "1 update available".
        val notification = Notification.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(
                context.resources.getQuantityString(R.plurals.update_notification_title, count, count),
            )
            .setContentIntent(open)
            .setAutoCancel(true)
            .build()
        manager(context).notify(NOTIFICATION_ID, notification)
    }

    fun cancel(context: Context) {
        manager(context).cancel(NOTIFICATION_ID)
    }
}
