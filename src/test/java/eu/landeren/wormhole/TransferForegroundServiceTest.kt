/*
 * Drives TransferForegroundService under Robolectric by calling onStartCommand directly, then
 * reads back what it posted through shadows of the service, NotificationManager and PowerManager.
 * The tests cover the foreground type, notification content and flags, launch intent and wake lock
 * on start. They also cover in-place updates on later commands and cleanup on destroy, timeout and
 * task removal.
 */
package eu.landeren.wormhole

import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager.getLatestWakeLock

@RunWith(RobolectricTestRunner::class)
class TransferForegroundServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * JUnit makes a new instance per test, so each test gets a freshly created service.
     */
    private val controller = Robolectric.buildService(TransferForegroundService::class.java).create()
    private val service = controller.get()
    private val manager = app.getSystemService(NotificationManager::class.java)

    /**
     * Passes flags 0 and start id 1; the lambda adds extras to the intent.
     */
    private fun command(extras: Intent.() -> Unit = {}) =
        service.onStartCommand(Intent(app, TransferForegroundService::class.java).apply(extras), 0, 1)

    /** The notification posted under 174, as title, text, progress, max, indeterminate and channel name. */
    private fun shown() = shadowOf(manager).getNotification(174).run {
        // The channel name comes from the manager's channel for this notification's id, not from
        // the notification itself.
        listOf(extras.getString(Notification.EXTRA_TITLE), extras.getString(Notification.EXTRA_TEXT),
            extras.getInt(Notification.EXTRA_PROGRESS), extras.getInt(Notification.EXTRA_PROGRESS_MAX),
            extras.getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE), manager.getNotificationChannel(channelId).name)
    }

    @Test fun start() {
        val main = ComponentName(app, "Main")
        // Registers a launcher activity; without one, the defaults test expects no content intent.
        shadowOf(app.packageManager).addActivityIfNotPresent(main)
        shadowOf(app.packageManager).addIntentFilterForActivity(main,
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        val result = command { putExtra("title", "Photos"); putExtra("status", "Sending"); putExtra("channel", "Uploads") }
        assertEquals(Service.START_NOT_STICKY, result)
        assertEquals(174, shadowOf(service).lastForegroundNotificationId)
        assertEquals(FOREGROUND_SERVICE_TYPE_DATA_SYNC, service.foregroundServiceType)
        // With no progress extra, the expected bar is 0 of 0 and indeterminate.
        assertEquals(listOf("Photos", "Sending", 0, 0, true, "Uploads"), shown())
        val n = shadowOf(service).lastForegroundNotification
        assertEquals(android.R.drawable.stat_sys_upload, n.smallIcon.resId)
        assertEquals(Notification.CATEGORY_PROGRESS, n.category)
        // Masking keeps only these two bits, so other flags may also be set.
        val ongoingOnce = Notification.FLAG_ONGOING_EVENT or Notification.FLAG_ONLY_ALERT_ONCE
        assertEquals(ongoingOnce, n.flags and ongoingOnce)
        assertEquals(main, shadowOf(n.contentIntent).savedIntent.component)
        assertTrue(getLatestWakeLock().isHeld)
    }

    @Test fun defaults() {
        command()
        // A missing title, status and channel all fall back to the same word.
        assertEquals(listOf("Transfer", "Transfer", 0, 0, true, "Transfer"), shown())
        assertNull(shadowOf(service).lastForegroundNotification.contentIntent)
    }

    @Test fun progress() {
        command { putExtra("progress", 30) }
        // 30 percent is expected as 300 of a max of 1000, with a determinate bar.
        assertEquals(listOf(300, 1000, false), shown().subList(2, 5))
    }

    @Test fun progressBeyondPercentStandsAtTheEnds() {
        // 150 percent is held at 100, giving the full 1000.
        command { putExtra("progress", 150) }
        assertEquals(1000, shown()[2])
        // A negative percent is held at 0.
        command { putExtra("progress", -5) }
        assertEquals(0, shown()[2])
    }

    @Test fun update() {
        command()
        val lock = getLatestWakeLock()
        command { putExtra("status", "Almost"); putExtra("progress", 90) }
        // The second command replaces the notification under the same id instead of adding one.
        assertEquals(1, shadowOf(manager).allNotifications.size)
        assertEquals(listOf("Almost", 900), shown().subList(1, 3))
        // The wake lock is kept across commands, not acquired again.
        assertSame(lock, getLatestWakeLock())
        assertTrue(lock.isHeld)
    }

    private fun assertReleased(stopped: Boolean) {
        assertFalse(getLatestWakeLock().isHeld)
        assertTrue(shadowOf(manager).allNotifications.isEmpty())
        // The stopped argument says whether the service is expected to have called stopSelf
        // itself.
        assertEquals(stopped, shadowOf(service).isStoppedBySelf)
    }

    @Test fun stop() {
        command()
        // Destroying from outside releases everything but does not count as a self-stop.
        controller.destroy()
        assertReleased(stopped = false)
    }

    @Test fun timeOut() {
        command()
        service.onTimeout(1, FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        assertReleased(stopped = true)
    }

    @Test fun taskRemoved() {
        command()
        service.onTaskRemoved(null)
        assertReleased(stopped = true)
    }
}
