/*
 * Runs a foreground service that keeps one ongoing progress notification on screen and holds a
 * partial wake lock while a transfer runs. Each start command reads optional title, channel,
 * status and progress extras and builds the notification. The first call puts the service in the
 * foreground, and later calls repost the notification under the same id. The foregroundStarted
 * flag and wakeLock field persist across calls, and the same release-and-stop steps run on
 * destroy, timeout or task removal.
 */
package eu.landeren.wormhole

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.os.PowerManager

class TransferForegroundService : Service() {

    /**
     * Acquired on the first start command and released by onDestroy, onTimeout or onTaskRemoved.
     */
    private var wakeLock: PowerManager.WakeLock? = null
    /**
     * Set once startForeground has run, so later start commands only update the notification and
     * teardown calls stopForeground only when it applies.
     */
    private var foregroundStarted: Boolean = false

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        wakeLock?.takeIf { it.isHeld }?.release()
        wakeLock = null
        if (foregroundStarted) {
            stopForeground(STOP_FOREGROUND_REMOVE)
            foregroundStarted = false
        }
        super.onDestroy()
    }

    /**
     * Reached when the system's time limit for this foreground service type runs out, so the
     * service gives up its lock and foreground state before stopping itself.
     */
    override fun onTimeout(startId: Int, fgsType: Int) {
        wakeLock?.takeIf { it.isHeld }?.release()
        wakeLock = null
        if (foregroundStarted) {
            stopForeground(STOP_FOREGROUND_REMOVE)
            foregroundStarted = false
        }
        stopSelf()
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        wakeLock?.takeIf { it.isHeld }?.release()
        wakeLock = null
        if (foregroundStarted) {
            stopForeground(STOP_FOREGROUND_REMOVE)
            foregroundStarted = false
        }
        stopSelf()
        super.onTaskRemoved(rootIntent)
    }

    /**
     * Any missing string extra falls back to the app label, and a null intent makes title, channel
     * name and status all equal that label.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val appLabel = applicationInfo.loadLabel(packageManager).toString()
        val title = intent?.getStringExtra("title") ?: appLabel
        val channelName = intent?.getStringExtra("channel") ?: appLabel
        val status = intent?.getStringExtra("status") ?: appLabel
        // A missing extra leaves progress null and selects the indeterminate bar below, while an
        // extra of 0 still gives a determinate bar.
        val progress = if (intent?.hasExtra("progress") == true) intent.getIntExtra("progress", 0) else null

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val mgr = getSystemService(NotificationManager::class.java)
            ChannelHelper.prepare()
            mgr.createNotificationChannel(ChannelHelper.create(channelName))
        }

        // This is null when the package has no launch activity, so the notification then has no
        // tap action.
        val launch = packageManager.getLaunchIntentForPackage(packageName)?.let {
            PendingIntent.getActivity(this, 0, it, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        }

        val mapped = progress?.let { ProgressMath.scale(it, PROGRESS_MAX) }

        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            BuilderFactory.create(this)
        } else {
            @Suppress("DEPRECATION")
            Notification.Builder(this)
        }

        val base = builder
            .setSmallIcon(android.R.drawable.stat_sys_upload)
            .setContentTitle(title)
            .setContentText(status)
            .setCategory(Notification.CATEGORY_PROGRESS)
            .setOnlyAlertOnce(true)
            .setOngoing(true)
            .setContentIntent(launch)

        // With no progress extra the bar is indeterminate; otherwise the scaled value is shown out
        // of PROGRESS_MAX (1000).
        if (mapped == null) {
            base.setProgress(0, 0, true)
        } else {
            base.setProgress(PROGRESS_MAX, mapped, false)
        }

        val n = base.build()
        // Only the first command enters the foreground, and later ones call notify with the same
        // NOTIF_ID to replace the visible notification in place.
        if (!foregroundStarted) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ForegroundCompat.start(this, n)
            } else {
                @Suppress("DEPRECATION")
                startForeground(NOTIF_ID, n)
            }
            foregroundStarted = true
        } else {
            val mgr = getSystemService(NotificationManager::class.java)
            mgr.notify(NOTIF_ID, n)
        }

        // A new lock is created only when none is held, so frequent progress updates do not stack
        // locks.
        if (wakeLock?.isHeld != true) {
            val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
            val tag = packageName + ":transfer"
            val wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, tag)
            // With reference counting off, a single release() in teardown frees the lock.
            wl.setReferenceCounted(false)
            wl.acquire()
            wakeLock = wl
        }

        // Under START_NOT_STICKY, a killed process does not bring the service back, so a new start
        // command has to resend the extras.
        return START_NOT_STICKY
    }

    companion object {
        const val NOTIF_ID = 174
        private const val PROGRESS_MAX = 1000
    }
}
