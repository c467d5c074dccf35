/*
 * Tests MainActivity's device-info method channel and battery event channel. It also checks that
 * the same handlers work on a second engine handed to a registered listener. Before each test, the
 * vendor serial number and the battery manager's status and manufacturer info are reset, then a
 * fresh activity is built. battery sends a sticky ACTION_BATTERY_CHANGED broadcast and runs the
 * main looper, so receivers have it before the next assertion.
 */
package com.selredex.meatsoft;

import static com.selredex.meatsoft.Replies.call;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Build;
import android.provider.Settings;

import com.datalogic.device.battery.BatteryStatus;
import com.datalogic.device.battery.DLBatteryManager;
import com.datalogic.device.battery.ManufacturerInfo;
import com.datalogic.device.info.SYSTEM;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {
    private static final String INFO = "app.channel.method/deviceinfo";
    private static final String BATTERY = "app.channel.event.battery_changed";
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> activity;
    private BinaryMessenger messenger;

    @Before
    public void startApp() {
        // Resets the serial number and the battery manager's objects before the activity is built,
        // so values set by one test do not carry into the next.
        SYSTEM.SERIAL_NUMBER = null;
        DLBatteryManager.getInstance().status = new BatteryStatus();
        DLBatteryManager.getInstance().info = new ManufacturerInfo();
        this.activity = Robolectric.buildActivity(MainActivity.class).setup();
        this.messenger = this.activity.get().getFlutterEngine().getDartExecutor().getBinaryMessenger();
    }

    /** The battery service's sticky broadcast, with int extras given as name, value pairs. */
    private void battery(Object... extras) {
        Intent intent = new Intent(Intent.ACTION_BATTERY_CHANGED);
        // Pairs are read two at a time. A String value becomes a string extra and any other value
        // is cast to int.
        for (int i = 0; i < extras.length; i += 2) {
            if (extras[i + 1] instanceof String) {
                intent.putExtra((String) extras[i], (String) extras[i + 1]);
            } else {
                intent.putExtra((String) extras[i], (int) extras[i + 1]);
            }
        }
        // The broadcast is sticky, so a receiver registered later still gets the latest one. The
        // event tests rely on this when listen replays the current state.
        this.app.sendStickyBroadcast(intent);
        // Idling delivers the broadcast to receivers before the test reads any reply.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void serialAndAndroidIdComeFromTheDeviceAndAreNeverNull() {
        assertEquals(Build.getSerial(), call(this.messenger, INFO, "getSerial", null));
        // With the default manufacturer the vendor serial is ignored even when set. Only once
        // MANUFACTURER is DATALOGIC does the trimmed value DL-7 come back. A blank value falls
        // back to Build.getSerial again.
        SYSTEM.SERIAL_NUMBER = " DL-7 ";
        assertEquals(Build.getSerial(), call(this.messenger, INFO, "getSerial", null));
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "DATALOGIC");
        assertEquals("DL-7", call(this.messenger, INFO, "getSerial", null));
        SYSTEM.SERIAL_NUMBER = "  ";
        assertEquals(Build.getSerial(), call(this.messenger, INFO, "getSerial", null));
        // With no ANDROID_ID set, the reply is an empty string rather than null.
        assertEquals("", call(this.messenger, INFO, "getAndroidId", null));
        Settings.Secure.putString(this.app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");
        assertEquals("a1b2", call(this.messenger, INFO, "getAndroidId", null));
        assertEquals("not implemented", call(this.messenger, INFO, "getImei", null));
    }

    @Test
    public void batteryMapReadsTheStickyBroadcastAndLeavesOutMissingValues() {
        // Level 45 of scale 50 gives 90 percent. A temperature of -5 tenths of a degree gives
        // -0.5. The status, plug and health codes come back as names.
        battery(BatteryManager.EXTRA_LEVEL, 45, BatteryManager.EXTRA_SCALE, 50, BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_FULL,
                BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC, BatteryManager.EXTRA_TEMPERATURE, -5,
                BatteryManager.EXTRA_VOLTAGE, 4100, BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_COLD, BatteryManager.EXTRA_TECHNOLOGY, "Li-ion");
        assertEquals(Map.of("level", 90, "charging", true, "status", "Full", "plugged", "AC", "temperatureC", -0.5,
                "voltageMv", 4100, "health", "Cold", "technology", "Li-ion"), call(this.messenger, INFO, "getBattery", null));
        // Scale 0 leaves level out, and the blank technology and the absent temperature and
        // voltage are also omitted. Status, plugged and health fall back to Unknown, None and
        // Unknown.
        battery(BatteryManager.EXTRA_LEVEL, 45, BatteryManager.EXTRA_SCALE, 0, BatteryManager.EXTRA_TECHNOLOGY, " ");
        assertEquals(Map.of("charging", false, "status", "Unknown", "plugged", "None", "health", "Unknown"),
                call(this.messenger, INFO, "getBattery", null));
    }

    @Test
    public void onADatalogicDeviceTheBatteryMapAddsThePacksAvailableValues() {
        // Here the manufacturer is written Datalogic, where the serial test used DATALOGIC, so the
        // manufacturer check ignores case.
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "Datalogic");
        battery(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING);
        BatteryStatus status = DLBatteryManager.getInstance().status;
        status.stateOfHealth = 97;
        // A chargeCycles of -1 and a blank pack manufacturer are left out of the map.
        // stateOfHealth, the pack serial, the production year and the first boot date are added
        // beside datalogic set to true.
        status.chargeCycles = -1;
        ManufacturerInfo info = DLBatteryManager.getInstance().info;
        info.serialNumber = "PK-1";
        info.manufacturer = " ";
        info.productionYear = 2024;
        info.firstBootDate = "2024-03-01";
        assertEquals(Map.of("charging", true, "status", "Charging", "plugged", "None", "health", "Unknown", "datalogic", true,
                "stateOfHealth", 97, "packSerial", "PK-1", "productionYear", 2024, "firstBootDate", "2024-03-01"),
                call(this.messenger, INFO, "getBattery", null));
    }

    @Test
    public void batteryEventsSayChangedOnEachBroadcastUntilCancelledOrCleanedUp() {
        // The level-50 broadcast is sticky, so listening replays it at once. With the level-49
        // broadcast, that makes two events.
        battery(BatteryManager.EXTRA_LEVEL, 50);
        Replies first = new Replies();
        this.messenger.listen(BATTERY, null, first);
        ShadowLooper.idleMainLooper();
        battery(BatteryManager.EXTRA_LEVEL, 49);
        assertEquals(List.of("changed", "changed"), first);
        Replies second = new Replies();
        // Listening again with a second sink takes over the stream: level 48 reaches only second,
        // and first stays at two.
        this.messenger.listen(BATTERY, null, second);
        battery(BatteryManager.EXTRA_LEVEL, 48);
        assertEquals(2, first.size());
        // After cancel, level 47 adds nothing, so second holds only the replay and the level-48
        // event.
        this.messenger.cancel(BATTERY, null);
        battery(BatteryManager.EXTRA_LEVEL, 47);
        assertEquals(List.of("changed", "changed"), second);
        // Listening again replays the sticky level 47 as the third entry. Once the activity is
        // destroyed, level 46 adds none.
        this.messenger.listen(BATTERY, null, second);
        this.activity.pause().stop().destroy();
        battery(BatteryManager.EXTRA_LEVEL, 46);
        assertEquals(3, second.size());
    }

    @Test
    public void aBackgroundEngineGetsDeviceInfoAndBatteryEventsUntilItEnds() {
        // The test takes the last listener registered in r4.b_2.g.listeners and hands it a new
        // FlutterEngine through c. The assertions then use that engine's own messenger.
        r4.a_2 listener = r4.b_2.g.listeners.get(r4.b_2.g.listeners.size() - 1);
        FlutterEngine engine = new FlutterEngine(this.app);
        listener.c(engine);
        BinaryMessenger background = engine.getDartExecutor().getBinaryMessenger();
        assertEquals("", call(background, INFO, "getAndroidId", null));
        battery(BatteryManager.EXTRA_LEVEL, 50);
        Replies events = new Replies();
        background.listen(BATTERY, null, events);
        ShadowLooper.idleMainLooper();
        // a is called twice. The list keeps only the replayed level-50 event and gets nothing from
        // the level-49 broadcast sent afterwards.
        listener.a();
        listener.a();
        battery(BatteryManager.EXTRA_LEVEL, 49);
        assertEquals(List.of("changed"), events);
    }
}
