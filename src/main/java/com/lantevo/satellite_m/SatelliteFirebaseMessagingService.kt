/*
 * Receives FCM data messages and turns them into system notifications that open MainActivity. A
 * "type" of "incoming_call" or "message" picks a builder. Each builder puts extras on the launch
 * intent that MainActivity reads in onCreate or onNewIntent. The notification channels are created
 * with the same ids and settings as MainActivity's. A refreshed token is stored in the
 * "satellite_m_fcm" preferences under "token".
 */
package com.lantevo.satellite_m

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class SatelliteFirebaseMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        // Persist the refreshed token locally.
        val prefs = applicationContext.getSharedPreferences("satellite_m_fcm", MODE_PRIVATE)
        // apply saves asynchronously, and each new token overwrites the previous one.
        prefs.edit().putString("token", token).apply()
    }

    /**
     * Only the data map is read. Messages without a "type", or with any other value, show nothing,
     * and missing fields are passed on as null.
     */
    override fun onMessageReceived(message: RemoteMessage) {
        val data = message.data
        val type = data["type"] ?: return

        if (type == "incoming_call") {
            showIncomingCallNotification(
                callId = data["call_id"],
                fromUserId = data["from_user_id"]
            )
            return
        }

        if (type == "message") {
            showMessageNotification(
                body = data["body"],
                conversationId = data["conversation_id"]
            )
            return
        }
    }

    // Каналы уведомлений для входящих звонков и сообщений из FCM.
    private fun ensureNotificationChannels(context: Context) {
        // Creating a channel that already exists, for example one made by MainActivity, leaves the
        // user's settings for it unchanged.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val callChannel = NotificationChannel(
            "calls_fcm",
            "Входящие звонки",
            NotificationManager.IMPORTANCE_HIGH
        )
        callChannel.enableVibration(true)
        callChannel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        manager.createNotificationChannel(callChannel)
        val messageChannel = NotificationChannel(
            "messages_fcm",
            "Сообщения",
            NotificationManager.IMPORTANCE_HIGH
        )
        messageChannel.setShowBadge(true)
        manager.createNotificationChannel(messageChannel)
    }

    private fun showIncomingCallNotification(callId: String?, fromUserId: String?) {
        val appContext = applicationContext
        ensureNotificationChannels(appContext)

        // These extras are the ones handleIncomingCallIntent checks. If call_id is null it is left
        // out, and MainActivity then ignores the alert.
        val fullScreenIntent = Intent(appContext, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("fcm_type", "incoming_call")
            callId?.let { putExtra("call_id", it) }
            fromUserId?.let { putExtra("from_user_id", it) }
        }

        val requestCode = 2001
        // Request code 2001 with FLAG_UPDATE_CURRENT makes all call alerts share one PendingIntent,
        // whose extras become those of the latest call; messages use other codes.
        val fullScreenPendingIntent = PendingIntent.getActivity(
            appContext,
            requestCode,
            fullScreenIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val callNotification = NotificationCompat.Builder(
            appContext,
            "calls_fcm"
        )
            .setSmallIcon(android.R.drawable.sym_call_incoming)
            .setContentTitle("Входящий звонок")
            .setContentText("satellite_m")
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOngoing(true)
            .setAutoCancel(true)
            .setFullScreenIntent(fullScreenPendingIntent, true)
            .setContentIntent(fullScreenPendingIntent)
            .build()

        val manager = NotificationManagerCompat.from(appContext)
        // Notification id 2001 is fixed, so a new call alert replaces the one on screen.
        manager.notify(requestCode, callNotification)
    }

    private fun showMessageNotification(body: String?, conversationId: String?) {
        val appContext = applicationContext
        ensureNotificationChannels(appContext)
        val contentIntent = Intent(appContext, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
            // MainActivity routes on conversation_id; the "message" fcm_type is not checked there.
            putExtra("fcm_type", "message")
            conversationId?.let { putExtra("conversation_id", it) }
        }

        val pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        // Each conversation gets its own PendingIntent through its hash, and a null id uses 0. Two
        // ids with the same hash share one PendingIntent, and FLAG_UPDATE_CURRENT gives it the
        // newest extras.
        val requestCode = conversationId?.hashCode() ?: 0
        val contentPendingIntent = PendingIntent.getActivity(
            appContext,
            requestCode,
            contentIntent,
            pendingFlags
        )

        val msgNotification = NotificationCompat.Builder(
            appContext,
            "messages_fcm"
        )
            .setSmallIcon(android.R.drawable.sym_action_chat)
            .setContentTitle("satellite_m")
            .setContentText(body ?: "Новое сообщение")
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(contentPendingIntent)
            .build()

        val manager = NotificationManagerCompat.from(appContext)
        // Fixed id 2002 means a message from conversation B replaces A's notification. Tapping it
        // then opens B, because B's PendingIntent is the one attached.
        manager.notify(2002, msgNotification)
    }
}
