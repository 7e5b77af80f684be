package o3

import android.app.Notification
import android.content.Context
import b3.ChannelHelper

object BuilderFactory {
    fun create(context: Context): Notification.Builder = Notification.Builder(context, ChannelHelper.CHANNEL_ID)
}
