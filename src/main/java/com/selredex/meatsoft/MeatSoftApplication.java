/*
 * At startup, calls c_2.a.b and passes an r4.a_2 implementation to r4.b_2.g.a. Its c override
 * registers the device-info method channel and battery events on the engine it receives, and its a
 * override unregisters that battery handle. The handle is kept in the callback's own field, so
 * registering and unregistering pair on the same object.
 */
package com.selredex.meatsoft;

import android.app.Application;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.BinaryMessenger;

import q4.c_2;

public final class MeatSoftApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        c_2.a.b(this);
        r4.b_2.g.a(new r4.a_2() {
            public DeviceInfoPlugin.BatteryStreamHandler batteryHandle;

            @Override
            public void c(FlutterEngine engine) {
                // Engine, executor and messenger are each null-checked; if any is null, nothing is
                // registered and batteryHandle is left unchanged.
                if (engine != null) {
                    DartExecutor executor = engine.getDartExecutor();
                    if (executor != null) {
                        BinaryMessenger messenger = executor.getBinaryMessenger();
                        if (messenger != null) {
                            DeviceInfoPlugin.INSTANCE.registerMethodChannel(MeatSoftApplication.this, messenger);
                            this.batteryHandle = DeviceInfoPlugin.INSTANCE.registerBatteryEvents(MeatSoftApplication.this, messenger);
                        }
                    }
                }

            }

            @Override
            public void a() {
                // Unregisters the stored handle and clears it, so repeated calls do nothing.
                if (this.batteryHandle != null) {
                    this.batteryHandle.unregister();
                }

                this.batteryHandle = null;
            }

            @Override
            public void d(r4.c_2 starter) {
            }

            @Override
            public void b() {
            }

            @Override
            public void e() {
            }
        });
    }
}
