/*
 * Stand-in for Flutter's BinaryMessenger: keeps each channel's handler by channel name (setting one
 * again replaces it) and delivers the Dart side's messages to it, without encoding them.
 */
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

public class BinaryMessenger {
    private final Map<String, Object> handlers = new HashMap<>();

    void setMessageHandler(String channel, Object handler) {
        this.handlers.put(channel, handler);
    }

    /** A method call from the Dart side; a channel with no handler answers notImplemented. */
    public void invokeMethod(String channel, MethodCall call, MethodChannel.Result result) {
        Object handler = this.handlers.get(channel);
        if (handler == null) {
            result.notImplemented();
        } else {
            ((MethodChannel.MethodCallHandler) handler).onMethodCall(call, result);
        }
    }

    /** The Dart side listens to an event channel; its events go to sink. */
    public void listen(String channel, Object arguments, EventChannel.EventSink sink) {
        ((EventChannel.StreamHandler) this.handlers.get(channel)).onListen(arguments, sink);
    }

    /** The Dart side cancels its subscription to an event channel. */
    public void cancel(String channel, Object arguments) {
        ((EventChannel.StreamHandler) this.handlers.get(channel)).onCancel(arguments);
    }
}
