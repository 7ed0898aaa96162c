/*
 * Registers the export notification channel with the NotificationManager when constructed.
 */
package app.export3

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build

internal class ExportNotifier(
    private val context: Context,
    private val notificationManager: NotificationManager,
) : LoadingStatus {

    companion object {

        private const val CHANNEL_ID = "ExportService"
        private const val CHANNEL_NAME = "ExportServiceChannelId"
    }

    init {
        // Notification channels exist only from API 26, so earlier versions skip registration.
        // Creating a channel that already exists with the same values has no effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT)
            )
        }
    }

}
