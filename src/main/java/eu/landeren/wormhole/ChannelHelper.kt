package eu.landeren.wormhole

import android.app.NotificationChannel
import android.app.NotificationManager

object ChannelHelper {
    const val CHANNEL_ID = "transfer"

    fun prepare() {}

    // Low importance: an ongoing progress bar that alerts once.
    fun create(name: String): NotificationChannel =
        NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_LOW)
}
