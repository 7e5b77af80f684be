/*
 * Creates notification builders that post to ChannelHelper's transfer channel.
 */
package eu.landeren.wormhole

import android.app.Notification
import android.content.Context

object BuilderFactory {
    fun create(context: Context): Notification.Builder = Notification.Builder(context, ChannelHelper.CHANNEL_ID)
}
