/*
 * Connects the Flutter side to Android events. It registers five method channels and two event
 * channels, handing each handler this activity. Every intent, whether it arrives in onCreate or
 * onNewIntent, is checked for three payloads: a conversation id, an incoming-call alert and a
 * share. Each payload is either pushed to its event sink or stored in the matching pending field
 * until a listener attaches. Shared content is first copied into the cache directory, so Flutter
 * receives a file path, display name and MIME type rather than a content URI.
 */
package com.lantevo.satellite_m

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.provider.OpenableColumns

import app.channel.EventStreamHandler
import app.channel.MethodCallDispatcher

import com.google.firebase.messaging.FirebaseMessaging

import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel

import java.io.File

class MainActivity : FlutterFragmentActivity() {
    /**
     * Event channel names are built by appending "/events" to a base name. For example, the nav
     * stream listens on "satellite_m/nav/events".
     */
    private val fcmChannelName = "satellite_m/fcm"
    private val callChannelName = "satellite_m/call_service"
    private val navChannelName = "satellite_m/nav"
    private val callNavChannelName = "satellite_m/call_nav"
    private val shareChannelName = "satellite_m/share"
    @JvmField var conversationEventSink: EventChannel.EventSink? = null
    @JvmField var pendingConversationId: String? = null
    private var incomingCallSink: EventChannel.EventSink? = null
    @JvmField var pendingCallPayload: Map<String, String?>? = null
    @JvmField var shareEventSink: EventChannel.EventSink? = null
    @JvmField var pendingSharePayload: Map<String, String>? = null

    /**
     * Every handler gets this activity, so handlers can reach the sinks and pending fields on it.
     */
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        val messenger = flutterEngine.dartExecutor.binaryMessenger
        // The dispatcher's kind picks its channel's handler; each stream has a name of its own.
        MethodChannel(messenger, fcmChannelName).setMethodCallHandler(MethodCallDispatcher(this, 0))
        MethodChannel(messenger, callChannelName).setMethodCallHandler(MethodCallDispatcher(this, 1))
        MethodChannel(messenger, navChannelName).setMethodCallHandler(MethodCallDispatcher(this, 2))
        MethodChannel(messenger, callNavChannelName).setMethodCallHandler(MethodCallDispatcher(this, 3))
        MethodChannel(messenger, shareChannelName).setMethodCallHandler(MethodCallDispatcher(this, 4))
        EventChannel(messenger, "$navChannelName/events").setStreamHandler(EventStreamHandler(this, 0))
        EventChannel(messenger, "$shareChannelName/events").setStreamHandler(EventStreamHandler(this, 1))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Retrieve FCM token once at startup
        try {
            FirebaseMessaging.getInstance().token
                .addOnCompleteListener { _ -> }
        } catch (e: Exception) {}

        // If opened from a notification, pass the conversation id on or keep it until a listener is attached
        intent?.getStringExtra("conversation_id")?.let { cid ->
            if (conversationEventSink != null) {
                conversationEventSink?.success(cid)
            } else {
                pendingConversationId = cid
            }
        }

        // Both handlers accept a null intent themselves, so they run before the null check that
        // guards the channel setup.
        handleIncomingCallIntent(intent)
        handleShareIntent(intent)
        if (intent == null) return
        ensureNotificationChannels()
    }

    /**
     * Notification intents use FLAG_ACTIVITY_SINGLE_TOP, so a running activity receives them here.
     * setIntent makes later getIntent calls return this newest intent.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        intent.getStringExtra("conversation_id")?.let { cid ->
            if (conversationEventSink != null) {
                conversationEventSink?.success(cid)
            } else {
                pendingConversationId = cid
            }
        }
        handleIncomingCallIntent(intent)
        handleShareIntent(intent)
        ensureNotificationChannels()
    }

    // Каналы уведомлений для входящих звонков и сообщений из FCM.
    private fun ensureNotificationChannels() {
        // Notification channels exist only from API 26, so older versions skip this.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // These ids and settings match the channels the messaging service creates. Whichever side
        // runs first creates them, and later calls leave existing channels unchanged.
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

    /**
     * Acts only on intents whose fcm_type is "incoming_call" and that carry a call_id. A missing
     * from_user_id is passed on as a null value in the map.
     */
    fun handleIncomingCallIntent(sourceIntent: Intent?) {
        if (sourceIntent == null) return
        if (sourceIntent.getStringExtra("fcm_type") != "incoming_call") return

        val callId = sourceIntent.getStringExtra("call_id") ?: return
        val payload = mapOf(
            "call_id" to callId,
            "from_user_id" to sourceIntent.getStringExtra("from_user_id")
        )

        if (incomingCallSink != null) {
            incomingCallSink?.success(payload)
        } else {
            pendingCallPayload = payload
        }

        // Чтобы не обрабатывать один алерт дважды.
        sourceIntent.removeExtra("fcm_type")
        // Once fcm_type is removed, a later pass over the same intent object stops at the type
        // check.
        sourceIntent.removeExtra("call_id")
        sourceIntent.removeExtra("from_user_id")
    }

    fun handleShareIntent(sourceIntent: Intent?) {
        if (sourceIntent == null) return
        val action = sourceIntent.action
        if (action != Intent.ACTION_SEND && action != Intent.ACTION_SEND_MULTIPLE) return

        val type = sourceIntent.type ?: "*/*"
        val payload = mutableMapOf<String, String>()
        payload["mimeType"] = type

        if (action == Intent.ACTION_SEND) {
            val textExtra = sourceIntent.getStringExtra(Intent.EXTRA_TEXT)
            val subject = sourceIntent.getStringExtra(Intent.EXTRA_SUBJECT)
            // Text is taken only when the type is exactly "text/plain". A non-blank subject goes
            // on its own line first: subject "Hi" with text "link" gives "Hi\nlink".
            if (type == "text/plain" && textExtra != null) {
                payload["text"] = if (subject.isNullOrBlank()) {
                    textExtra
                } else {
                    "$subject\n$textExtra"
                }
            }

            val uri = sourceIntent.getParcelableExtra<Uri?>(Intent.EXTRA_STREAM)
            if (uri != null) {
                // The resolver's MIME type wins over the intent's. copySharedUriToFile resolves it
                // again itself, so the file extension and the reported mimeType agree.
                val resolvedMime = contentResolver.getType(uri) ?: type
                val path = copySharedUriToFile(uri, type)
                // If the copy fails, the file fields are left out, and mimeType stays as the
                // intent type.
                if (path != null) {
                    payload["filePath"] = path
                    payload["fileName"] = resolveDisplayName(uri, resolvedMime)
                    payload["mimeType"] = resolvedMime
                }
            }
        } else {
            // For multiple shares, only the first URI is used and the rest are ignored.
            val uris = sourceIntent.getParcelableArrayListExtra<Parcelable>(Intent.EXTRA_STREAM)
            val uri = uris?.firstOrNull() as? Uri
            if (uri != null) {
                val resolvedMime = contentResolver.getType(uri) ?: type
                val path = copySharedUriToFile(uri, type)
                if (path != null) {
                    payload["filePath"] = path
                    payload["fileName"] = resolveDisplayName(uri, resolvedMime)
                    payload["mimeType"] = resolvedMime
                }
            }
        }

        // mimeType is always present, so a size of 1 means neither text nor a file was added. For
        // example, an image whose copy failed leaves the intent untouched.
        if (payload.size <= 1) return
        // Clearing the action makes later passes over the same intent fail the ACTION_SEND check,
        // so a share is delivered once.
        sourceIntent.action = null
        if (shareEventSink != null) {
            shareEventSink?.success(payload)
        } else {
            pendingSharePayload = payload
        }
    }

    /**
     * Copies the content into the cache directory as "share_<current millis><ext>", for example
     * "share_<millis>.png" for image/png. It returns the absolute path, or null if no stream
     * opens, the copy throws, or the result is empty.
     */
    fun copySharedUriToFile(uri: Uri, mimeTypeFallback: String): String? {
        return try {
            val mimeType = contentResolver.getType(uri) ?: mimeTypeFallback
            val ext = extensionForMimeType(mimeType)
            val outFile = File(cacheDir, "share_${System.currentTimeMillis()}$ext")
            val input = contentResolver.openInputStream(uri) ?: return null
            input.use { ins ->
                outFile.outputStream().use { outs -> ins.copyTo(outs, bufferSize = 8192) }
            }
            // An empty result counts as a failure, so handleShareIntent adds no file fields for
            // it.
            if (outFile.exists() && outFile.length() > 0) outFile.absolutePath else null
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Uses the provider's DISPLAY_NAME from the first row when that is non-blank. Otherwise it
     * falls back to "file" plus an extension, such as "file.pdf", or just "file" for an unmapped
     * type.
     */
    fun resolveDisplayName(uri: Uri, mimeType: String): String {
        val fallbackExt = extensionForMimeType(mimeType)
        return try {
            contentResolver.query(uri, null, null, null, null)?.use { c ->
                val nameIdx = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                if (nameIdx >= 0 && c.moveToFirst()) {
                    val name = c.getString(nameIdx)
                    // use is inline, so this return exits resolveDisplayName directly with the
                    // name; the cursor is still closed.
                    if (!name.isNullOrBlank()) return name
                }
            }
            "file$fallbackExt"
        } catch (e: Exception) {
            "file$fallbackExt"
        }
    }

    /**
     * Checks run top to bottom and the first match wins. "image/heic" gives ".jpg", and
     * "image/svg+xml" also gives ".jpg" via the "image/" rule. "video/x-matroska" gives ".mp4", a
     * type containing "word" gives ".doc" before the sheet check, and "text/plain" gives "".
     */
    fun extensionForMimeType(mimeType: String): String {
        return when {
            mimeType.startsWith("image/jpeg") || mimeType == "image/jpg" -> ".jpg"
            mimeType.startsWith("image/png") -> ".png"
            mimeType.startsWith("image/gif") -> ".gif"
            mimeType.startsWith("image/webp") -> ".webp"
            mimeType.startsWith("image/heic") || mimeType.startsWith("image/heif") -> ".jpg"
            mimeType.startsWith("image/") -> ".jpg"
            mimeType == "video/mp4" -> ".mp4"
            mimeType == "video/quicktime" -> ".mov"
            mimeType == "video/x-msvideo" -> ".avi"
            mimeType == "video/webm" -> ".webm"
            mimeType == "video/3gpp" -> ".3gp"
            mimeType.startsWith("video/") -> ".mp4"
            mimeType == "application/pdf" -> ".pdf"
            mimeType.contains("word") || mimeType.contains("msword") -> ".doc"
            mimeType.contains("sheet") || mimeType.contains("excel") -> ".xls"
            else -> ""
        }
    }
}
