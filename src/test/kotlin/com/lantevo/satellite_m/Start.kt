package com.lantevo.satellite_m

import android.content.Intent

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The start (README): Android, played by Robolectric, launches MainActivity, or shares the text given
 * as -Dshare.text into it; then, as the Flutter side, it listens to both streams, asks each channel
 * and prints the answers.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val text = System.getProperty("share.text")
        val intent = if (text == null) {
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        } else {
            Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
        }
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        val flutter = activity.flutterEngine.dartExecutor.binaryMessenger
        val streams = listOf("satellite_m/nav/events", "satellite_m/share/events").associateWith { flutter.listen(it) }
        for ((channel, method) in listOf(
            "satellite_m/fcm" to "getToken",
            "satellite_m/nav" to "getAndClearPendingConversationId",
            "satellite_m/call_nav" to "getAndClearPendingIncomingCall",
            "satellite_m/share" to "getAndClearPendingShare"
        )) {
            println("$channel $method -> ${flutter.invokeMethod(channel, method, null)}")
        }
        streams.forEach { (stream, events) -> println("$stream delivered ${events.received}") }
    }
}
