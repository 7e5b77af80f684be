/*
 * Promotes a service to the foreground under the transfer notification id and declares it a data
 * sync service.
 */
package eu.landeren.wormhole

import android.app.Notification
import android.app.Service
import android.content.pm.ServiceInfo

object ForegroundCompat {
    fun start(service: Service, notification: Notification) {
        service.startForeground(TransferForegroundService.NOTIF_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
    }
}
