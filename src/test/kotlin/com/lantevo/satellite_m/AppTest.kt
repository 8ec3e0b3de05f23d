/*
 * Drives MainActivity and the app's services under Robolectric and plays the Dart side by calling
 * methods and listening to streams on the activity's engine messenger. Pushes go to
 * SatelliteFirebaseMessagingService, and their notifications are read back from the shadow
 * NotificationManager. The saved tap intents then relaunch or renew the activity to check what
 * each channel hands over. A pending value is handed over once: getAndClear answers null on a
 * second call, and an intent arriving while a stream is listened to goes to the stream instead.
 */
package com.lantevo.satellite_m

import android.app.Notification
import android.app.NotificationManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns

import com.google.firebase.messaging.RemoteMessage

import io.flutter.plugin.common.BinaryMessenger

import java.io.ByteArrayInputStream
import java.io.File

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** The app's jobs, with the Flutter side played through the stand-in messenger. */
@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val app = RuntimeEnvironment.getApplication()
    private val manager = app.getSystemService(NotificationManager::class.java)!!
    private val notifications = shadowOf(manager)

    /**
     * setup runs the activity through create, start and resume, so configureFlutterEngine has
     * registered its channels before a test calls them; the default intent is a plain MAIN launch.
     */
    private fun launch(intent: Intent = Intent(Intent.ACTION_MAIN)): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    /**
     * The messenger held by the activity's engine; the handlers registered on it answer the calls
     * and listens below.
     */
    private val ActivityController<MainActivity>.flutter: BinaryMessenger
        get() = get().flutterEngine.dartExecutor.binaryMessenger

    /**
     * Fails unless the handler answered something other than notImplemented, and returns the value
     * it passed to success, or null if it never called success; a channel with no handler throws.
     */
    private fun BinaryMessenger.call(channel: String, method: String, arguments: Any? = null): Any? =
        invokeMethod(channel, method, arguments).also { assertTrue(it.implemented) }.value

    /**
     * Each push builds and creates a fresh service and delivers a RemoteMessage whose data bundle
     * holds the given pairs as strings.
     */
    private fun push(vararg data: Pair<String, String>) =
        Robolectric.buildService(SatelliteFirebaseMessagingService::class.java).create().get()
            .onMessageReceived(RemoteMessage(Bundle().apply { data.forEach { (k, v) -> putString(k, v) } }))

    /**
     * Reads the Intent saved inside the notification's PendingIntent, so a test can launch with it
     * as a tap would; the tests use fullScreen for call notifications.
     */
    private fun tapOf(notification: Notification, fullScreen: Boolean = false): Intent =
        shadowOf(if (fullScreen) notification.fullScreenIntent else notification.contentIntent).savedIntent

    @Test
    fun startMakesNotificationChannelsAndEveryChannelRefusesUnknownMethods() {
        val flutter = launch().flutter
        assertNotNull(manager.getNotificationChannel("calls_fcm"))
        assertNotNull(manager.getNotificationChannel("messages_fcm"))
        // Each of these five method channels must exist, since a channel with no handler throws
        // rather than answering notImplemented.
        for (name in listOf("fcm", "call_service", "nav", "call_nav", "share")) {
            assertFalse(flutter.invokeMethod("satellite_m/$name", "unknown", null).implemented)
        }
    }

    @Test
    fun getTokenAnswersTheTokenTheMessagingServiceStored() {
        val flutter = launch().flutter
        assertNull(flutter.call("satellite_m/fcm", "getToken"))
        // The token is set on a separate service instance, so the activity can only see it if it
        // is kept outside that instance.
        Robolectric.buildService(SatelliteFirebaseMessagingService::class.java).create().get().onNewToken("t-1")
        assertEquals("t-1", flutter.call("satellite_m/fcm", "getToken"))
    }

    @Test
    fun messagePushOpensItsConversation() {
        push("type" to "message", "body" to "hello")
        assertEquals("hello", notifications.getNotification(2002).extras.getCharSequence(Notification.EXTRA_TEXT))
        // Both message pushes post under id 2002, so this one replaces the first; with no body,
        // the text falls back to the fixed Russian string.
        push("type" to "message", "conversation_id" to "c-7")
        val notification = notifications.getNotification(2002)
        assertEquals("messages_fcm", notification.channelId)
        assertEquals("Новое сообщение", notification.extras.getCharSequence(Notification.EXTRA_TEXT))

        // Launching with the tap intent leaves c-7 pending; the first getAndClear answers it and
        // the second answers null.
        val activity = launch(tapOf(notification))
        assertEquals("c-7", activity.flutter.call("satellite_m/nav", "getAndClearPendingConversationId"))
        assertNull(activity.flutter.call("satellite_m/nav", "getAndClearPendingConversationId"))
        val events = activity.flutter.listen("satellite_m/nav/events")
        // Once the nav stream is listened to, a new tap intent goes to the stream, and nothing is
        // left pending.
        activity.newIntent(tapOf(notification))
        assertEquals(listOf("c-7"), events.received)
        assertNull(activity.flutter.call("satellite_m/nav", "getAndClearPendingConversationId"))
    }

    @Test
    fun incomingCallPushHandsTheCallOverOnce() {
        push("type" to "incoming_call", "call_id" to "k-1", "from_user_id" to "u-2")
        val notification = notifications.getNotification(2001)
        assertEquals("calls_fcm", notification.channelId)
        // A message push between the call push and the tap does not clear the pending call.
        push("type" to "message", "body" to "hi")
        val flutter = launch(tapOf(notification, fullScreen = true)).flutter
        assertEquals(mapOf("call_id" to "k-1", "from_user_id" to "u-2"),
            flutter.call("satellite_m/call_nav", "getAndClearPendingIncomingCall"))
        assertNull(flutter.call("satellite_m/call_nav", "getAndClearPendingIncomingCall"))
    }

    @Test
    fun pushesWithoutACallOrOfAnotherTypeGiveNothing() {
        // A type other than incoming_call, or no type at all, posts nothing, even with a call_id.
        push("type" to "chat", "call_id" to "k-1")
        push("call_id" to "k-1")
        assertEquals(0, notifications.allNotifications.size)
        // An incoming_call push without call_id still posts notification 2001, but its tap leaves
        // no call pending.
        push("type" to "incoming_call", "from_user_id" to "u-2")
        val flutter = launch(tapOf(notifications.getNotification(2001), fullScreen = true)).flutter
        assertNull(flutter.call("satellite_m/call_nav", "getAndClearPendingIncomingCall"))
    }

    @Test
    fun callServiceHoldsItsNotificationUntilStopped() {
        val flutter = launch().flutter
        assertEquals(true, flutter.call("satellite_m/call_service", "start", mapOf("title" to "Anna", "text" to "00:01")))
        // Robolectric records started services rather than running them, so the test takes the
        // recorded intent and drives the service by hand.
        val started = shadowOf(app).nextStartedService
        val service = shadowOf(Robolectric.buildService(CallForegroundService::class.java, started).create().startCommand(0, 1).get())
        assertEquals(3001, service.lastForegroundNotificationId)
        val notification = service.lastForegroundNotification
        assertEquals("call_foreground", notification.channelId)
        assertEquals("Anna", notification.extras.getCharSequence(Notification.EXTRA_TITLE))
        assertEquals("00:01", notification.extras.getCharSequence(Notification.EXTRA_TEXT))

        assertEquals(true, flutter.call("satellite_m/call_service", "start"))
        val defaults = Robolectric.buildService(CallForegroundService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 2).get()
        val extras = shadowOf(defaults).lastForegroundNotification.extras
        assertEquals("Звонок", extras.getCharSequence(Notification.EXTRA_TITLE))
        assertEquals("Идет звонок", extras.getCharSequence(Notification.EXTRA_TEXT))

        assertEquals(true, flutter.call("satellite_m/call_service", "stop"))
        assertEquals(CallForegroundService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    @Test
    fun sharesReachFlutterOnce() {
        val textShare = Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_SUBJECT, "Hi").putExtra(Intent.EXTRA_TEXT, "link")
        val activity = launch(textShare)
        // Subject and text are joined by a newline: Hi and link become Hi\nlink.
        assertEquals(mapOf("mimeType" to "text/plain", "text" to "Hi\nlink"),
            activity.flutter.call("satellite_m/share", "getAndClearPendingShare"))
        assertNull(activity.flutter.call("satellite_m/share", "getAndClearPendingShare"))

        val doc = Uri.parse("content://shared.docs/1")
        val bytes = byteArrayOf(37, 80, 68, 70)
        // Registers the provider under the authority of the content URIs, so name and type lookups
        // reach Docs.
        Robolectric.setupContentProvider(Docs::class.java, "shared.docs")
        // The shadow resolver serves these bytes when document 1 is opened for reading.
        shadowOf(app.contentResolver).registerInputStreamSupplier(doc) { ByteArrayInputStream(bytes) }
        val events = activity.flutter.listen("satellite_m/share/events")
        // Three intents follow: a single document, documents 1 and 2 together, and a text share
        // with no text.
        activity.newIntent(Intent(Intent.ACTION_SEND).setType("*/*").putExtra(Intent.EXTRA_STREAM, doc))
        activity.newIntent(Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*")
            .putParcelableArrayListExtra(Intent.EXTRA_STREAM, arrayListOf(doc, Uri.parse("content://shared.docs/2"))))
        activity.newIntent(Intent(Intent.ACTION_SEND).setType("text/plain"))
        // Exactly two events are expected, each naming report.pdf; document 2, which Docs gives
        // neither name nor type, and the empty text share are expected to add none.
        assertEquals(2, events.received.size)
        for (share in events.received.map { it as Map<*, *> }) {
            assertEquals("report.pdf", share["fileName"])
            assertEquals("application/pdf", share["mimeType"])
            // Each shared document is expected as a copy in the cache directory holding the
            // provider's bytes.
            val file = File(share["filePath"] as String)
            assertEquals(app.cacheDir, file.parentFile)
            assertArrayEquals(bytes, file.readBytes())
        }
        assertNull(activity.flutter.call("satellite_m/share", "getAndClearPendingShare"))
    }

    @Test
    fun extensionForMimeTypeRules() {
        val activity = launch().get()
        val rules = mapOf(
            "image/jpeg" to ".jpg", "image/jpg" to ".jpg", "image/png" to ".png", "image/gif" to ".gif",
            "image/webp" to ".webp", "image/heic" to ".jpg", "image/bmp" to ".jpg",
            "video/mp4" to ".mp4", "video/quicktime" to ".mov", "video/x-msvideo" to ".avi",
            "video/webm" to ".webm", "video/3gpp" to ".3gp", "video/x-matroska" to ".mp4",
            "application/pdf" to ".pdf", "application/msword" to ".doc",
            "application/vnd.openxmlformats-officedocument.wordprocessingml.document" to ".doc",
            "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet" to ".xls",
            "application/vnd.ms-excel" to ".xls", "text/plain" to ""
        )
        // The MIME type is the assertion message, so a failure names its rule; image/heic and
        // image/bmp give .jpg, video/x-matroska gives .mp4, the OpenXML word and sheet types give
        // .doc and .xls, and text/plain gives an empty string.
        rules.forEach { (mimeType, extension) -> assertEquals(mimeType, extension, activity.extensionForMimeType(mimeType)) }
    }

    /** A provider that shares one PDF, report.pdf, and knows no other document. */
    class Docs : ContentProvider() {
        override fun onCreate() = true
        /**
         * Only document 1 has a type; any other URI answers null.
         */
        override fun getType(uri: Uri) = if (uri.lastPathSegment == "1") "application/pdf" else null
        /**
         * The cursor has the display-name column for every URI, but a row only for document 1.
         */
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { if (uri.lastPathSegment == "1") addRow(arrayOf("report.pdf")) }
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    }
}
