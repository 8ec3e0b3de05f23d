/*
 * Runs a foreground service that keeps an ongoing, low-priority call notification on screen. Each
 * start command builds that notification from the intent's "title" and "text" extras, with fixed
 * fallbacks, and posts it through startForeground under id 3001. createCallNotification first
 * makes sure the "call_foreground" channel exists on API 26+.
 */
package com.lantevo.satellite_m

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.IBinder

import androidx.core.app.NotificationCompat

class CallForegroundService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * With START_STICKY the system may restart the service with a null intent, so the safe calls
     * on intent fall back to the default title and text.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val title = intent?.getStringExtra("title") ?: "Звонок"
        val text = intent?.getStringExtra("text") ?: "Идет звонок"

        // If startForeground throws, the service stops itself instead of crashing, but the method
        // still returns START_STICKY.
        try {
            startForeground(3001, createCallNotification(title, text))
        } catch (e: SecurityException) {
            // При отсутствии требуемого разрешения не падаем, а аккуратно завершаем сервис.
            stopSelf()
        } catch (e: Exception) {
            stopSelf()
        }
        return START_STICKY
    }

    fun createCallNotification(title: String, text: String): Notification {
        // Creating a channel whose id already exists does not reset the user's settings for it, so
        // repeating this on every start is harmless. The id must match the one given to the
        // builder below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            manager.createNotificationChannel(
                NotificationChannel(
                    "call_foreground",
                    "Звонки",
                    NotificationManager.IMPORTANCE_LOW
                )
            )
        }

        return NotificationCompat.Builder(this, "call_foreground")
            .setSmallIcon(android.R.drawable.sym_call_outgoing)
            .setContentTitle(title)
            .setContentText(text)
            .setOngoing(true)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
    }
}
