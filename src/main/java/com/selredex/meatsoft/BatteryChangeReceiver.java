/*
 * Forwards every broadcast it receives to the Flutter event sink as the fixed string "changed" and
 * ignores the intent's contents, so listeners must query getBattery for values.
 */
package com.selredex.meatsoft;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import io.flutter.plugin.common.EventChannel;

public final class BatteryChangeReceiver extends BroadcastReceiver {
    public final EventChannel.EventSink events;
    public BatteryChangeReceiver(EventChannel.EventSink events) { this.events = events; }
    @Override
    public void onReceive(Context context, Intent intent) {
        if (events != null) events.success("changed");
    }
}
