/*
 * Routes Flutter method calls to one of five handlers picked by kind, each answering a small fixed
 * set of method names and replying notImplemented to anything else. Three handlers read and then
 * reset a pending field on the activity, so each stored value reaches Dart once. Kind 1 instead
 * starts or stops the call foreground service, passing notification text taken from the call
 * arguments.
 */
package app.channel;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.lantevo.satellite_m.CallForegroundService;
import com.lantevo.satellite_m.MainActivity;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.Map;

public final class MethodCallDispatcher implements MethodChannel.MethodCallHandler {

    public final int kind;
    public final MainActivity activity;

    public MethodCallDispatcher(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // Kinds 0 to 3 map to the native, call service, conversation and incoming call handlers;
        // any other value, negatives included, falls through to the share handler.
        switch (kind) {
            case 0:
                handleNative(call, result);
                return;
            case 1:
                handleCallService(call, result);
                return;
            case 2:
                handleConversation(call, result);
                return;
            case 3:
                handleIncomingCall(call, result);
                return;
            default:
                handleShare(call, result);
                return;
        }
    }

    private void handleNative(MethodCall call, MethodChannel.Result result) {
        if ("getToken".equals(call.method)) {
            Context appContext = activity.getApplicationContext();
            SharedPreferences prefs = appContext.getSharedPreferences("satellite_m_fcm", Context.MODE_PRIVATE);
            // Reads the stored token from a private preferences file; if none was saved, the Dart
            // side receives null.
            String token = prefs.getString("token", null);
            result.success(token);
        } else {
            result.notImplemented();
        }
    }

    // Starts or stops the foreground service that keeps an ongoing call alive.
    private void handleCallService(MethodCall call, MethodChannel.Result result) {
        String method = call.method;
        if ("start".equals(method)) {
            String title = call.argument("title");
            // Missing title or text arguments fall back to fixed default strings, so the intent
            // extras are never null.
            String notificationTitle = title == null ? "\u0417\u0432\u043e\u043d\u043e\u043a" : title;
            String text = call.argument("text");
            String notificationText = text == null ? "\u0418\u0434\u0435\u0442 \u0437\u0432\u043e\u043d\u043e\u043a" : text;
            Context appContext = activity.getApplicationContext();
            Intent intent = new Intent(appContext, CallForegroundService.class);
            intent.putExtra("title", notificationTitle);
            intent.putExtra("text", notificationText);
            // From Android O (API 26) a start from the background must go through
            // startForegroundService, which expects the service to promote itself to the
            // foreground shortly after; older versions use a plain startService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ContextCompat.startForegroundService(appContext, intent);
            } else {
                appContext.startService(intent);
            }
            result.success(Boolean.TRUE);
        } else if ("stop".equals(method)) {
            Context appContext = activity.getApplicationContext();
            Intent intent = new Intent(appContext, CallForegroundService.class);
            // Any exception from stopping is swallowed, and the reply is true whether stopping
            // succeeded or threw.
            try {
                appContext.stopService(intent);
            } catch (Exception e) {
                // stopping is best-effort
            }
            result.success(Boolean.TRUE);
        } else {
            result.notImplemented();
        }
    }

    private void handleIncomingCall(MethodCall call, MethodChannel.Result result) {
        if ("getAndClearPendingIncomingCall".equals(call.method)) {
            // Read-then-null hands the payload out once: a second call returns null until the
            // activity stores a new one.
            Object callPayload = activity.pendingCallPayload;
            activity.pendingCallPayload = null;
            result.success(callPayload);
        } else {
            result.notImplemented();
        }
    }

    private void handleShare(MethodCall call, MethodChannel.Result result) {
        if ("getAndClearPendingShare".equals(call.method)) {
            Map<String, String> payload = activity.pendingSharePayload;
            activity.pendingSharePayload = null;
            result.success(payload);
        } else {
            result.notImplemented();
        }
    }

    private void handleConversation(MethodCall call, MethodChannel.Result result) {
        if ("getAndClearPendingConversationId".equals(call.method)) {
            // The same pending ID is also consumed by the conversation stream when it is listened
            // to, so whichever reads first gets it and the other sees null.
            String convId = activity.pendingConversationId;
            activity.pendingConversationId = null;
            result.success(convId);
        } else {
            result.notImplemented();
        }
    }
}
