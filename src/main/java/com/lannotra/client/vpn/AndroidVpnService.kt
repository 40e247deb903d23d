/*
 * Runs the VPN as a foreground service driven by start and stop intents. ACTION_START checks the
 * config file, goes foreground, and hands the file to a lazily created SingBoxRuntime; ACTION_STOP
 * or a runtime failure stops the runtime and then the service. Each state change is written to
 * private shared preferences and broadcast within the app's own package with a state and a
 * message, so readLastKnownState can report the last state even while the service is not running.
 * A failed start also writes the exception's stack trace to a file under filesDir.
 */
package com.lannotra.client.vpn

import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.util.Log
import com.lannotra.client.MainActivity
import com.lannotra.client.R
import java.io.File

class AndroidVpnService : VpnService() {
    /**
     * Built on first access, so the runtime exists only once a start, stop or destroy touches it.
     */
    private val runtime: SingBoxRuntime by lazy {
        LibboxSingBoxRuntime(applicationContext)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START -> startVpn(intent.getStringExtra(EXTRA_CONFIG_PATH))
            ACTION_STOP -> stopVpn()
        }
        // NOT_STICKY means the system does not recreate the service with a null intent after
        // killing it; a null intent or an unknown action does nothing.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // This runs even after stopVpn already stopped the runtime, so runtime.stop() must
        // tolerate a second call.
        runtime.stop()
        // A saved "failed" stays the last known state.
        if (readLastKnownState(this) != STATE_FAILED) persistState(STATE_STOPPED)
        stopForeground(STOP_FOREGROUND_REMOVE)
        super.onDestroy()
    }

    /**
     * Starts only if the path names a regular, non-empty file. Otherwise it reports "failed", goes
     * foreground as startForegroundService requires, and stops without touching the runtime.
     */
    private fun startVpn(configPath: String?) {
        val configFile = configPath
            ?.let { File(it) }
            ?.takeIf { it.isFile && it.length() > 0L }
        // Example: a null path, a directory, or a zero-length file all land here.
        if (configFile == null) {
            publishState(STATE_FAILED, "VPN config is missing.")
            startForeground(NOTIFICATION_ID, buildNotification("VPN config is missing"))
            stopSelf()
            return
        }

        publishState(STATE_STARTING, "VPN runtime starting.")
        startForeground(NOTIFICATION_ID, buildNotification("VPN runtime starting"))
        try {
            // Can throw; the notification text and the "running" state are published only after
            // start returns.
            runtime.start(this, configFile)
            getSystemService(NotificationManager::class.java)
                .notify(NOTIFICATION_ID, buildNotification(runtime.notificationText))
            publishState(STATE_RUNNING, runtime.notificationText)
        } catch (error: Exception) {
            Log.e(TAG, "VPN runtime failed", error)
            writeLastError(error)
            getSystemService(NotificationManager::class.java)
                .notify(NOTIFICATION_ID, buildNotification("VPN runtime failed"))
            publishState(STATE_FAILED, "VPN runtime failed. Check diagnostics.")
            // publishStopped = false keeps "failed" as the last broadcast and saved state, and
            // onDestroy also leaves a saved "failed" in place.
            stopVpn(publishStopped = false)
        }
    }

    /**
     * Any I/O failure while writing is swallowed, so the catch block in startVpn still goes on to
     * notify and stop.
     */
    private fun writeLastError(error: Exception) {
        runCatching {
            val runtimeDir = File(filesDir, "sing-box").apply { mkdirs() }
            File(runtimeDir, "last-error.txt").writeText(error.stackTraceToString())
        }
    }

    private fun stopVpn(publishStopped: Boolean = true) {
        runtime.stop()
        stopForeground(STOP_FOREGROUND_REMOVE)
        if (publishStopped) {
            publishState(STATE_STOPPED, "Disconnected")
        }
        stopSelf()
    }

    private fun publishState(state: String, message: String) {
        // Saving before the broadcast lets a receiver that calls readLastKnownState already see
        // the new value, because apply() updates the in-memory preferences at once.
        persistState(state)
        sendBroadcast(
            Intent(ACTION_STATE_CHANGED)
                .setPackage(packageName)
                .putExtra(EXTRA_STATE, state)
                .putExtra(EXTRA_MESSAGE, message)
        )
    }

    private fun persistState(state: String) {
        getSharedPreferences(STATE_PREFERENCES, MODE_PRIVATE)
            .edit()
            .putString(KEY_LAST_STATE, state)
            .apply()
    }

    /**
     * Each notification opens MainActivity on tap and has a Disconnect action that sends
     * ACTION_STOP back to this service; request codes 0 and 1 keep the two PendingIntents from
     * replacing each other.
     */
    private fun buildNotification(text: String): Notification {
        ensureChannel()
        val openAppIntent = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val stopIntent = PendingIntent.getService(
            this,
            1,
            Intent(this, AndroidVpnService::class.java).setAction(ACTION_STOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        return Notification.Builder(this, CHANNEL_ID)
            .setContentTitle("VPN Client")
            .setContentText(text)
            .setSmallIcon(R.drawable.ic_vpn_notification)
            .setContentIntent(openAppIntent)
            .addAction(android.R.drawable.ic_menu_close_clear_cancel, "Disconnect", stopIntent)
            .setOngoing(true)
            .build()
    }

    /**
     * Runs for every notification; creating a channel with an ID that already exists does not add
     * a second channel.
     */
    private fun ensureChannel() {
        val manager = getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID,
                "VPN status",
                NotificationManager.IMPORTANCE_LOW,
            ),
        )
    }

    companion object {
        const val ACTION_START = "com.lannotra.client.vpn.START"
        const val ACTION_STOP = "com.lannotra.client.vpn.STOP"
        const val ACTION_STATE_CHANGED = "com.lannotra.client.vpn.STATE_CHANGED"
        const val EXTRA_CONFIG_PATH = "com.lannotra.client.vpn.CONFIG_PATH"
        const val EXTRA_STATE = "com.lannotra.client.vpn.STATE"
        const val EXTRA_MESSAGE = "com.lannotra.client.vpn.MESSAGE"
        const val STATE_STARTING = "starting"
        const val STATE_RUNNING = "running"
        const val STATE_STOPPED = "stopped"
        const val STATE_FAILED = "failed"

        private const val TAG = "AndroidVpnService"
        private const val CHANNEL_ID = "vpn-status"
        private const val NOTIFICATION_ID = 42
        private const val STATE_PREFERENCES = "vpn-runtime-state"
        private const val KEY_LAST_STATE = "last-state"

        /**
         * Returns "stopped" when nothing has been saved yet.
         */
        fun readLastKnownState(context: Context): String =
            context.getSharedPreferences(STATE_PREFERENCES, Context.MODE_PRIVATE)
                .getString(KEY_LAST_STATE, STATE_STOPPED)
                ?: STATE_STOPPED

        /**
         * True when the ActivityManager lists any running service whose class name matches this
         * service.
         */
        fun isRunning(context: Context): Boolean =
            context.getSystemService(ActivityManager::class.java)
                .getRunningServices(Int.MAX_VALUE)
                .any { it.service.className == AndroidVpnService::class.java.name }
    }
}
