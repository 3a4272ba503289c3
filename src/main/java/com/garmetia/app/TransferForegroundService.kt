/*
 * Foreground service that drains the transfer runtime's queue. It posts an ongoing low-importance
 * notification, holds a partial wake lock, and on start runs executePending again while hasPending
 * reports more work. Only one drain loop runs at a time: later start commands just record their
 * start id, and work they bring is picked up by the hasPending check. Cancelling the scope on
 * destroy or on the system's foreground-service timeout ends the loop.
 */
package com.garmetia.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.os.PowerManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class TransferForegroundService : Service() {
    /**
     * stopSelfResult with this id does nothing if a newer start was delivered, so the service
     * stays for that start.
     */
    private var latestStartId = 0
    private var running = false
    private var wakeLock: PowerManager.WakeLock? = null
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    override fun onCreate() {
        super.onCreate()
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(CHANNEL, "Photo transfers", NotificationManager.IMPORTANCE_LOW)
        )
        startForeground(
            NOTIFICATION_ID,
            notification("Photo Offload is transferring media"),
        )
        val lock =
            getSystemService(PowerManager::class.java).newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK,
                "GarmeTia:transfer",
            )
        // Not reference-counted, so the single release in onDestroy frees it however often it was
        // acquired.
        lock.setReferenceCounted(false)
        // Held for at most six hours.
        lock.acquire(21_600_000L)
        wakeLock = lock
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        latestStartId = startId
        if (!running) {
            running = true
            scope.launch {
                try {
                    val runtime = (application as OffloadApplication).runtime
                    do {
                        runtime.executePending()
                    } while (runtime.hasPending())
                } finally {
                    running = false
                    stopSelfResult(latestStartId)
                }
            }
        }
        // The system does not restart the service after killing the process; a new start must come
        // from the model.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // The lock may have expired after its timeout, so it is released only while still held.
        wakeLock?.takeIf(PowerManager.WakeLock::isHeld)?.release()
        wakeLock = null
        scope.cancel()
        super.onDestroy()
    }

    /**
     * Called when the foreground-service time limit is reached; the loop is cancelled and the
     * service stops at once.
     */
    override fun onTimeout(startId: Int, fgsType: Int) {
        scope.cancel()
        stopSelf()
    }

    private fun notification(text: String): Notification =
        Notification.Builder(this, CHANNEL)
            .setContentTitle("Photo Offload")
            .setContentText(text)
            .setSmallIcon(R.drawable.ic_launcher)
            .setContentIntent(
                PendingIntent.getActivity(
                    this,
                    0,
                    Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                )
            )
            .setOngoing(true)
            .build()

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        const val CHANNEL = "photo_offload_transfer"
        const val EXTRA_RESUME = "resume"
        const val NOTIFICATION_ID = 1001
    }
}
