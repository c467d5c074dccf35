package com.selredex.meatsoft;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;

/** What the Dart side receives: method replies and events, in order. */
public class Replies extends ArrayList<Object> implements MethodChannel.Result, EventChannel.EventSink {
    @Override
    public void success(Object value) {
        add(value);
    }

    @Override
    public void error(String code, String message, Object details) {
        add("error " + code + " " + message);
    }

    @Override
    public void notImplemented() {
        add("not implemented");
    }

    /** The reply to one method call from the Dart side. */
    public static Object call(BinaryMessenger messenger, String channel, String method, Object arguments) {
        Replies replies = new Replies();
        messenger.invokeMethod(channel, new MethodCall(method, arguments), replies);
        return replies.get(0);
    }
}
