/*
 * Runs as a foreground service for the tunnel and reports each stage of its life to
 * VPNApplication. Those stages are creation, failure to go foreground, readiness to connect, a
 * disconnect request and destruction. Only an Intent with the CONNECT action does any work. Every
 * start returns START_NOT_STICKY, so the system does not restart the service on its own.
 */
package uk.co.brirarex.vpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent

/**
 * The foreground service that owns the tunnel while it is up.
 */
class OIVPNService : Service() {
    /**
     * Volatile, so a read on any thread sees the latest write. available is true only from a
     * successful startForeground until onDestroy.
     */
    @Volatile
    var available = false
    @Volatile
    var stopRequested = false

    private val app get() = application as VPNApplication

    override fun onCreate() {
        super.onCreate()
        app.serviceCreated(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent or any other action is ignored.
        if (intent?.action != "uk.co.brirarex.vpn.CONNECT") return START_NOT_STICKY
        try {
            // The channel must exist before startForeground posts a notification on it, hence this
            // order.
            val channel = NotificationChannel("vpn", getString(R.string.notification_channel), NotificationManager.IMPORTANCE_LOW)
            getSystemService(NotificationManager::class.java)!!.createNotificationChannel(channel)
            startForeground(
                1,
                Notification.Builder(this, channel.id).setSmallIcon(R.drawable.ic_vpn_notification)
                    .setContentTitle(getString(R.string.app_name)).setOngoing(true).build()
            )
        } catch (_: Exception) {
            // If going foreground fails, the failure is reported and the service stops without
            // connecting.
            app.serviceFailed(this)
            stopSelf()
            return START_NOT_STICKY
        }
        available = true
        app.connectFromService(this)
        return START_NOT_STICKY
    }

    fun requestDisconnect() {
        // Set before the application is told, so the flag already reads true while the application
        // handles the disconnect.
        stopRequested = true
        app.disconnectFromService(this)
    }

    override fun onDestroy() {
        available = false
        app.serviceStopped(this)
        super.onDestroy()
    }

    override fun onBind(intent: Intent?) = null
}
