/*
 * Gives Flutter the device serial, the Android ID and a battery snapshot through a method channel,
 * and pushes a bare notice on every system battery broadcast through an event channel.
 * registerMethodChannel sends every call to handleMethodCall, which reads through the shared
 * INSTANCE. registerBatteryEvents gives the stream to a BatteryStreamHandler whose receiver only
 * says "changed", so a listener has to call getBattery to get values. On Datalogic devices the
 * vendor SDK is tried first for the serial and added on top of the generic battery data. Every
 * vendor failure is swallowed, so the generic values still come back.
 */
package com.selredex.meatsoft;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;

import com.datalogic.device.battery.BatteryStatus;
import com.datalogic.device.battery.DLBatteryManager;
import com.datalogic.device.battery.ManufacturerInfo;
import com.datalogic.device.info.SYSTEM;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kotlin.jvm.functions.Function0;
import kotlin.text.StringsKt;

public final class DeviceInfoPlugin {

    /**
     * Used by the static handleMethodCall; the class has no fields, so every caller shares this
     * one object.
     */
    public static final DeviceInfoPlugin INSTANCE = new DeviceInfoPlugin();

    /**
     * Registers the MethodChannel("app.channel.method/deviceinfo") for on-demand info.
     */
    public final void registerMethodChannel(final Context context, final BinaryMessenger messenger) {
        // The application context is kept instead of the one passed in, so a long-lived channel
        // handler does not hold on to an Activity.
        final Context appContext = context.getApplicationContext();

        new MethodChannel(messenger, "app.channel.method/deviceinfo").setMethodCallHandler((call, result) -> handleMethodCall(appContext, call, result));
    }

    /**
     * Creates an EventChannel that emits an event on every BATTERY_CHANGED broadcast
     * and returns its StreamHandler.
     */
    public final BatteryStreamHandler registerBatteryEvents(Context context, BinaryMessenger messenger) {
        final Context appContext = context.getApplicationContext();
        // The handler is returned so the caller can reach its receiver and call unregister itself.
        final BatteryStreamHandler handler = new BatteryStreamHandler(appContext);
        new EventChannel(messenger, "app.channel.event.battery_changed").setStreamHandler(handler);
        return handler;
    }

    /**
     * Each branch answers result exactly once, and a null or unknown method name gets
     * notImplemented. getAndroidId turns both a null value and any exception into an empty string,
     * so Dart always receives a String.
     */
    public static void handleMethodCall(Context context, MethodCall call, MethodChannel.Result result) {
        String method = call.method;
        if (method == null) {
            result.notImplemented();
            return;
        }

        switch (method) {
            case "getSerial":
                result.success(INSTANCE.getDeviceSerial());
                return;
            case "getAndroidId":
                try {
                    String id = android.provider.Settings.Secure.getString(
                            context.getContentResolver(),
                            android.provider.Settings.Secure.ANDROID_ID
                    );
                    result.success(id != null ? id : "");
                } catch (Exception e) {
                    result.success("");
                }
                return;
            case "getBattery":
                result.success(INSTANCE.getBatteryInfo(Objects.requireNonNull(context)));
                return;
            default:
                result.notImplemented();
        }
    }

    /* ---------------------- Device Info ---------------------- */

    public final String getDeviceSerial() {
        // Datalogic devices report their serial through the vendor SYSTEM class. A null or blank
        // value, or any Throwable such as an error for a missing SDK class, falls through to the
        // generic Build path.
        if (Build.MANUFACTURER.equalsIgnoreCase("datalogic")) {
            try {
                String datalogic = SYSTEM.SERIAL_NUMBER;
                if (datalogic != null && !StringsKt.isBlank(datalogic)) {
                    return StringsKt.trim(datalogic).toString();
                }
            } catch (Throwable ignored) {
                // fall back
            }
        }

        String serial = "";
        try {
            // From API 26, Build.getSerial needs the phone-state permission and throws
            // SecurityException without it; the catch below turns that into an empty string.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                serial = Build.getSerial();
            } else {
                //noinspection deprecation
                serial = Build.SERIAL != null ? Build.SERIAL : "";
            }
            // Turns a null from getSerial into an exception so the catch resets it to "", which
            // means this method never returns null.
            Objects.requireNonNull(serial);
        } catch (Throwable ignored) {
            serial = "";
        }

        return serial;
    }


    // ===================== inner: stream handler =====================

    public static final class BatteryStreamHandler implements EventChannel.StreamHandler {
        public final Context appContext;
        /**
         * Holds the one registered receiver, or null when nobody is listening; onListen and
         * unregister keep at most one registered.
         */
        public BroadcastReceiver receiver;

        public BatteryStreamHandler(Context app) {
            this.appContext = app;
        }

        @Override
        public void onListen(Object arguments, EventChannel.EventSink events) {
            // listen for BATTERY_CHANGED broadcasts
            unregister(); // clean just in case
            // Unregistering first means a second onListen without an onCancel replaces the old
            // receiver instead of leaving it registered and firing twice.
            receiver = new BatteryChangeReceiver(events);
            // BATTERY_CHANGED is sticky, so registering delivers the current intent at once and
            // the listener gets a first "changed" event without waiting for a real change.
            appContext.registerReceiver(receiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        }

        @Override
        public void onCancel(Object arguments) {
            unregister();
        }

        /**
         * Any exception from unregisterReceiver, such as the one for a receiver that is no longer
         * registered, is ignored. The field is cleared either way, so repeated calls do nothing
         * further.
         */
        public final void unregister() {
            if (receiver != null) {
                try {
                    appContext.unregisterReceiver(receiver);
                } catch (Exception ignored) {
                }
            }
            receiver = null;
        }
    }

    /** Produces a map with battery info for platform channel */
    public final Map getBatteryInfo(Context context) {
        // Keys are left out when a value is unavailable rather than filled with placeholders, so
        // callers must test whether a key is present.
        HashMap<String, Object> data = new HashMap<>();
        // Android broadcast
        try {
            // With a null receiver nothing is registered; the call only returns the last sticky
            // BATTERY_CHANGED intent, or null.
            Intent batteryStatus = context.getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

            if (batteryStatus != null) {
                int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                // The percentage uses truncating integer division: level 45 of scale 50 gives 90,
                // and level 7 of scale 9 gives 77. A missing extra (-1) or a zero scale leaves the
                // key out, which also avoids dividing by zero.
                if (level >= 0 && scale > 0) data.put("level", level * 100 / scale);

                int statusCode = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                // A full battery also reports charging as true.
                boolean charging = statusCode == BatteryManager.BATTERY_STATUS_CHARGING
                        || statusCode == BatteryManager.BATTERY_STATUS_FULL;
                data.put("charging", charging);
                String statusLabel;
                switch (statusCode) {
                    case BatteryManager.BATTERY_STATUS_CHARGING: statusLabel = "Charging"; break;
                    case BatteryManager.BATTERY_STATUS_DISCHARGING: statusLabel = "Discharging"; break;
                    case BatteryManager.BATTERY_STATUS_FULL: statusLabel = "Full"; break;
                    case BatteryManager.BATTERY_STATUS_NOT_CHARGING: statusLabel = "Not charging"; break;
                    default: statusLabel = "Unknown";
                }
                data.put("status", statusLabel);

                // A missing extra defaults to 0, and any code other than AC, USB or wireless,
                // including 0, is labelled None.
                int pluggedCode = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
                String pluggedLabel;
                switch (pluggedCode) {
                    case BatteryManager.BATTERY_PLUGGED_AC: pluggedLabel = "AC"; break;
                    case BatteryManager.BATTERY_PLUGGED_USB: pluggedLabel = "USB"; break;
                    case BatteryManager.BATTERY_PLUGGED_WIRELESS: pluggedLabel = "Wireless"; break;
                    default: pluggedLabel = "None";
                }
                data.put("plugged", pluggedLabel);

                // MIN_VALUE marks a missing extra, so a real zero or negative reading is still
                // reported. The extra is in tenths of a degree, so 253 becomes 25.3.
                int tempTenths = batteryStatus.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, Integer.MIN_VALUE);
                if (tempTenths != Integer.MIN_VALUE) data.put("temperatureC", tempTenths / 10.0);

                int voltageMv = batteryStatus.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1);
                if (voltageMv > 0) data.put("voltageMv", voltageMv);

                int healthCode = batteryStatus.getIntExtra(BatteryManager.EXTRA_HEALTH, 0);
                String healthLabel;
                switch (healthCode) {
                    case BatteryManager.BATTERY_HEALTH_OVERHEAT: healthLabel = "Overheat"; break;
                    case BatteryManager.BATTERY_HEALTH_DEAD: healthLabel = "Dead"; break;
                    case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE: healthLabel = "Over voltage"; break;
                    case BatteryManager.BATTERY_HEALTH_COLD: healthLabel = "Cold"; break;
                    case BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE: healthLabel = "Failure"; break;
                    case BatteryManager.BATTERY_HEALTH_GOOD: healthLabel = "Good"; break;
                    default: healthLabel = "Unknown";
                }
                data.put("health", healthLabel);

                String tech = batteryStatus.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY);
                if (tech != null && !StringsKt.isBlank(tech)) data.put("technology", tech);
            }

        } catch (Throwable ignored) { /* ignore */ }

        boolean isDatalogic = Build.MANUFACTURER.equalsIgnoreCase("datalogic");
        if (isDatalogic) {
            try {
                DLBatteryManager mgr = DLBatteryManager.getInstance();
                if (mgr != null) {
                    // The flag is set as soon as the manager exists, even if every later query
                    // fails.
                    data.put("datalogic", true);

                    BatteryStatus status = null;
                    // Each vendor query has its own try, so a failing status call still lets the
                    // manufacturer info through, and the other way round.
                    try { status = mgr.getBatteryStatus(); } catch (Throwable ignored) {}
                    if (status != null) {
                        // status is reassigned above, so a lambda cannot capture it; this final
                        // copy can.
                        BatteryStatus finalStatus = status;

                        // There is one putSafely per field, so a getter that throws or returns a
                        // negative or blank value drops only its own key.
                        putSafely(data, "stateOfHealth", () -> finalStatus.getBatteryStateOfHealth());
                        putSafely(data, "chargeCycles", () -> finalStatus.getChargeCycles());
                        putSafely(data, "capacityFull", () -> finalStatus.getCapacityFull());
                        putSafely(data, "capacityRemaining", () -> finalStatus.getCapacityRemaining());
                        putSafely(data, "timeToEmptyMin", () -> finalStatus.getTimeToEmpty());
                        putSafely(data, "totalDischarge", () -> finalStatus.getTotalDischarge());
                    }

                    ManufacturerInfo info = null;
                    try { info = mgr.getManufacturerInfo(); } catch (Throwable ignored) {}
                    if (info != null) {
                        ManufacturerInfo finalInfo = info;
                        putSafely(data, "packSerial", finalInfo::getSerialNumber);
                        putSafely(data, "packManufacturer", finalInfo::getManufacturer);
                        putSafely(data, "packModel", finalInfo::getModelName);
                        putSafely(data, "packFirmware", finalInfo::getFirmwareVersion);
                        putSafely(data, "ratedCapacity", finalInfo::getRatedCapacity);
                        putSafely(data, "designCapacity", finalInfo::getFullCapacityDesign);
                        putSafely(data, "productionYear", finalInfo::getProductionYear);
                        putSafely(data, "productionMonth", finalInfo::getProductionMonth);
                        putSafely(data, "productionWeek", finalInfo::getProductionWeek);
                        putSafely(data, "firstBootDate", finalInfo::getFirstBootDate);
                    }
                }
            } catch (Throwable ignored) {
                // do nothing; keep the generic Android battery data
            }
        }
        return data;
    }

    /**
     * Runs the getter and stores its result unless it is null, a negative Integer or a blank
     * String; any Throwable from the getter is swallowed and the key is left out. Only Integer is
     * range-checked, so a negative Long or Double is stored. The instanceof tests are false for
     * null, so a null result reaches the last check.
     */
    public static void putSafely(HashMap<String, Object> map, String key, Function0<?> value) {
        try {
            Object v = value.invoke();
            if (v instanceof Integer && (Integer) v < 0) return;
            if (v instanceof String && StringsKt.isBlank((CharSequence) v)) return;
            if (v == null) return;
            map.put(key, v);
        } catch (Throwable ignored) {
        }
    }

}
