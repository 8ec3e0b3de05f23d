// Stand-in for Flutter's engine: no codec; it keeps each channel's handler by name, and the Dart side
// (the start, the tests) calls a method or listens to a stream through it.
package io.flutter.plugin.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> methodHandlers = new HashMap<>();
    private final Map<String, EventChannel.StreamHandler> streamHandlers = new HashMap<>();

    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        methodHandlers.put(channel, handler);
    }

    void setStreamHandler(String channel, EventChannel.StreamHandler handler) {
        streamHandlers.put(channel, handler);
    }

    /** The Dart side calls a method; a channel that no handler holds throws, as no plug-in answers it. */
    public Reply invokeMethod(String channel, String method, Object arguments) {
        Reply reply = new Reply();
        handler(methodHandlers, channel).onMethodCall(new MethodCall(method, arguments), reply);
        return reply;
    }

    /** The Dart side listens to a stream; what arrives collects in the returned sink. */
    public Events listen(String channel) {
        Events events = new Events();
        handler(streamHandlers, channel).onListen(null, events);
        return events;
    }

    public void cancel(String channel) {
        handler(streamHandlers, channel).onCancel(null);
    }

    private static <H> H handler(Map<String, H> handlers, String channel) {
        H handler = handlers.get(channel);
        if (handler == null) {
            throw new IllegalStateException("no handler on channel " + channel);
        }
        return handler;
    }

    public static final class Reply implements MethodChannel.Result {
        public boolean implemented = true;
        public Object value;

        @Override
        public void success(Object result) {
            value = result;
        }

        @Override
        public void notImplemented() {
            implemented = false;
        }

        @Override
        public String toString() {
            return implemented ? String.valueOf(value) : "notImplemented";
        }
    }

    public static final class Events implements EventChannel.EventSink {
        public final List<Object> received = new ArrayList<>();

        @Override
        public void success(Object event) {
            received.add(event);
        }
    }
}
