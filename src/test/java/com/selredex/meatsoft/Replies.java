package com.selredex.meatsoft;

import io.flutter.plugin.common.EventChannel;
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

    public Object last() {
        return get(size() - 1);
    }
}
