/*
 * Connects a Flutter UI to a Datalogic barcode scanner and to an installer for a downloaded update
 * APK. configureFlutterEngine registers a method channel for trigger and compatibility calls,
 * three event channels that forward scan, start and stop events, and a method channel that
 * validates an APK and then opens the system installer for it. It also wires the device-info
 * channels and keeps the battery stream handle, which cleanUpFlutterEngine unregisters later. All
 * scanner paths share one lazily created BarcodeManager and one listener field per event stream.
 * Before launching the installer, validation checks the package name, version code, signer hashes
 * and native ABIs.
 */
package com.selredex.meatsoft;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;

import androidx.core.content.FileProvider;

import com.datalogic.decode.BarcodeManager;
import com.datalogic.decode.DecodeResult;
import com.datalogic.decode.ReadListener;
import com.datalogic.decode.StartListener;
import com.datalogic.decode.StopListener;
import com.datalogic.decode.configuration.ScannerProperties;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import kotlin.Pair;
import kotlin.TuplesKt;

import q4.c_2;

public final class MainActivity extends FlutterActivity {
    /**
     * Created lazily by createBarcodeManager and shared by every channel; it stays null if
     * construction failed, so every user checks for null first.
     */
    public BarcodeManager barcodeManager;
    /**
     * Each listener field holds the instance added for its event stream, so onCancel can remove
     * that exact object.
     */
    public ReadListener readListener;
    public StartListener startListener;
    public StopListener stopListener;
    /**
     * Handle returned by registerBatteryEvents; it is kept only so cleanUpFlutterEngine can
     * unregister it.
     */
    public DeviceInfoPlugin.BatteryStreamHandler batteryHandle;

    /**
     * These names pair the native side with the Dart side, so a rename here must be matched there.
     */
    public final String barcodeMethodChannel = "app.channel.method/barcodemanager";
    public final String barcodeReadChannel = "app.channel.event.barcode_listener";
    public final String barcodeStartChannel = "app.channel.event.barcode_start_listener";
    public final String barcodeStopChannel = "app.channel.event.barcode_stop_listener";

    @Override
    public void cleanUpFlutterEngine(FlutterEngine engine) {
        // Unregisters the battery stream before the engine is torn down, then clears the handle so
        // a repeated cleanup does nothing.
        if (this.batteryHandle != null) {
            this.batteryHandle.unregister();
        }

        this.batteryHandle = null;

        super.cleanUpFlutterEngine(engine);
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate so the window and its decor view already exist.
        this.hideSystemUi();
    }

    @Override
    public void configureFlutterEngine(FlutterEngine engine) {
        super.configureFlutterEngine(engine);
        BinaryMessenger messenger = engine.getDartExecutor().getBinaryMessenger();
        // The activity is passed into the static handler so it can reach the shared scanner state.
        new MethodChannel(messenger, this.barcodeMethodChannel).setMethodCallHandler((call, result) -> handleBarcodeCall(this, call, result));
        c_2.a.c(this, messenger);
        new MethodChannel(messenger, "app.channel.method/appupdate").setMethodCallHandler((call, result) -> handleInstallCall(this, call, result));
        DeviceInfoPlugin.INSTANCE.registerMethodChannel(this, messenger);
        // The returned handle is stored for cleanUpFlutterEngine.
        this.batteryHandle = DeviceInfoPlugin.INSTANCE.registerBatteryEvents(this, messenger);
        new EventChannel(messenger, this.barcodeReadChannel).setStreamHandler(new EventChannel.StreamHandler() {
            @Override
            public void onListen(Object arguments, EventChannel.EventSink rawSink) {
                try {
                    MainActivity.this.createBarcodeManager();
                    // If the scanner could not be created or is not initialized, the stream stays
                    // open but never emits, and no error is sent.
                    if (barcodeManager == null || !barcodeManager.isInitialized()) {
                        return;
                    }

                    ScannerProperties props = ScannerProperties.edit(barcodeManager);
                    // Clears the label suffix and stores that setting on the scanner, so decoded
                    // text arrives with nothing appended.
                    props.format.labelSuffix.set("");
                    props.store(barcodeManager, true);
                    // Every read is pushed to this stream's sink, and the listener is kept so
                    // onCancel removes the same object.
                    MainActivity.this.readListener = result -> sendBarcodeResult(MainActivity.this, rawSink, result);
                    barcodeManager.addReadListener(MainActivity.this.readListener);
                } catch (Exception | NoClassDefFoundError e) {
                    // Setup failures are sent on the stream as DECODE_ERROR instead of being
                    // thrown.
                    if (rawSink != null) {
                        rawSink.error("DECODE_ERROR", e.getMessage(), null);
                    }
                }
            }

            @Override
            public void onCancel(Object arguments) {
                if (MainActivity.this.readListener != null && barcodeManager != null) {
                    barcodeManager.removeReadListener(MainActivity.this.readListener);
                }
                MainActivity.this.readListener = null;
            }

            // Builds the JSON by hand. The barcode ID is inserted as it is, and the text is base64
            // of its UTF-8 bytes, so quotes or newlines in a scan cannot break the JSON. For
            // example, the text "AB" becomes "QUI=".
            public static final void sendBarcodeResult(MainActivity activity, EventChannel.EventSink rawSink, DecodeResult result) {
                byte[] data = result.getText().getBytes(StandardCharsets.UTF_8);
                final String barcodeText = Base64.encodeToString(data, Base64.NO_WRAP);
                final String payload = "{\"code\": \"" + result.getBarcodeID() + "\", \"text\": \"" + barcodeText + "\"}";
                // Flutter requires event sink calls on the platform main thread, while the scanner
                // calls back from its own context.
                activity.runOnUiThread(() -> replyBarcode(rawSink, payload));
            }

            public static final void replyBarcode(final EventChannel.EventSink rawSink, final String payload) {
                if (rawSink != null) {
                    rawSink.success(payload);
                }
            }
        });
        new EventChannel(messenger, this.barcodeStartChannel).setStreamHandler(new EventChannel.StreamHandler() {
            @Override
            public void onListen(Object arguments, EventChannel.EventSink rawSink) {
                // Unlike the read stream, this does not check isInitialized. The listener field is
                // set even when no scanner exists, and onCancel handles that case.
                MainActivity.this.createBarcodeManager();
                MainActivity.this.startListener = () -> sendStartResult(MainActivity.this, rawSink);
                if (barcodeManager != null) {
                    barcodeManager.addStartListener(MainActivity.this.startListener);
                }
            }

            @Override
            public void onCancel(Object arguments) {
                if (MainActivity.this.startListener != null && barcodeManager != null) {
                    barcodeManager.removeStartListener(MainActivity.this.startListener);
                }
                MainActivity.this.startListener = null;
            }

            // A start event carries no data; Dart only receives true.
            public static final void sendStartResult(MainActivity activity, EventChannel.EventSink rawSink) {
                activity.runOnUiThread(() -> replySuccess(rawSink));
            }

            public static final void replySuccess(EventChannel.EventSink rawSink) {
                if (rawSink != null) {
                    rawSink.success(true);
                }
            }
        });
        new EventChannel(messenger, this.barcodeStopChannel).setStreamHandler(new EventChannel.StreamHandler() {
            @Override
            public void onListen(Object arguments, EventChannel.EventSink rawSink) {
                // Mirrors the start stream, but registers a stop listener.
                MainActivity.this.createBarcodeManager();
                MainActivity.this.stopListener = () -> sendStopResult(MainActivity.this, rawSink);
                if (barcodeManager != null) {
                    barcodeManager.addStopListener(MainActivity.this.stopListener);
                }
            }

            @Override
            public void onCancel(Object arguments) {
                if (MainActivity.this.stopListener != null && barcodeManager != null) {
                    barcodeManager.removeStopListener(MainActivity.this.stopListener);
                }
                MainActivity.this.stopListener = null;
            }

            private static final void sendStopResult(MainActivity activity, EventChannel.EventSink rawSink) {
                activity.runOnUiThread(() -> replySuccess(rawSink));
            }

            private static final void replySuccess(EventChannel.EventSink rawSink) {
                if (rawSink != null) {
                    rawSink.success(true);
                }
            }
        });
    }

    /**
     * On API 30 and above, hides the status and navigation bars through WindowInsetsController,
     * and a swipe shows them for a while. Older versions fall back to the legacy decor-view flags.
     */
    public final void hideSystemUi() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Lets the content extend into the area the bars occupied.
            this.getWindow().setDecorFitsSystemWindows(false);
            WindowInsetsController controller = this.getWindow().getInsetsController();
            if (controller != null) {
                controller.hide(WindowInsets.Type.systemBars());
                controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        } else {
            this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    }

    /**
     * Creates the scanner at most once. If the constructor throws, the field stays null and the
     * next caller tries again.
     */
    public final void createBarcodeManager() {
        if (this.barcodeManager == null) {
            try {
                this.barcodeManager = new BarcodeManager();
            } catch (Exception e) {
            }

        }
    }

    /**
     * Any name that is not matched falls through to notImplemented.
     */
    public static final void handleBarcodeCall(MainActivity activity, MethodCall call, MethodChannel.Result result) {
        String method = call.method;
        if (method != null) {
            switch (method) {
                case "checkCompatibility":
                    result.success(activity.checkScannerCompatibility());
                    return;
                case "startTrigger":
                    try {
                        activity.createBarcodeManager();
                        // Creates the scanner on demand, but still reports true when none
                        // could be created.
                        if (activity.barcodeManager != null) {
                            activity.barcodeManager.pressTrigger();
                        }

                        result.success(true);
                    } catch (Exception | NoClassDefFoundError e) {
                        result.error("TRIGGER_ERROR", e.getMessage(), null);
                    }

                    return;
                case "stopTrigger":
                    try {
                        // Does not create a scanner; if none exists, it just reports true.
                        if (activity.barcodeManager != null) {
                            activity.barcodeManager.releaseTrigger();
                        }

                        result.success(true);
                    } catch (Exception e) {
                        result.error("TRIGGER_ERROR", e.getMessage(), null);
                    }

                    return;
            }
        }

        result.notImplemented();
    }

    /**
     * Returns SUPPORTED when the scanner exists and is initialized, and SDK_PRESENT_NO_HARDWARE
     * when it is null or not initialized, and UNSUPPORTED_DEVICE when the SDK's classes are
     * missing. Any other caught exception leaves SCANNER_ERROR.
     */
    public final String checkScannerCompatibility() {
        String status = "SCANNER_ERROR";

        try {
            this.createBarcodeManager();
            if (this.barcodeManager != null && barcodeManager.isInitialized()) {
                status = "SUPPORTED";
            } else {
                status = "SDK_PRESENT_NO_HARDWARE";
            }
        } catch (Exception | NoClassDefFoundError e) {
            if (e instanceof ClassNotFoundException || e instanceof NoClassDefFoundError) {
                status = "UNSUPPORTED_DEVICE";
            }
        }

        return status;
    }

    /**
     * Handles only installApk. The path argument must be non-empty and point to an existing file
     * that passes validateApk. The installer is then opened through a content URI from the app's
     * FileProvider. Success means the installer activity was started, not that the installation
     * finished.
     */
    public static final void handleInstallCall(MainActivity activity, MethodCall call, MethodChannel.Result result) {
        if (!Objects.equals(call.method, "installApk")) {
            result.notImplemented();
        } else {
            try {
                String path = call.argument("path");
                // A null or empty path skips this block and ends in ARG_ERROR below.
                if (path != null && path.length() != 0) {
                    File file = new File(path);
                    if (!file.exists()) {
                        result.error("FILE_NOT_FOUND", "APK not found at " + path, null);
                        return;
                    }

                    // A non-null pair is an error code and message, passed to Dart unchanged.
                    Pair<String, String> error = activity.validateApk(file);
                    if (error != null) {
                        result.error(error.getFirst(), error.getSecond(), null);
                        return;
                    }

                    // The authority is built from the package name, so it follows the application
                    // ID.
                    Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".ota_update_provider", file);
                    Intent intent = new Intent("android.intent.action.VIEW");
                    intent.setDataAndType(uri, "application/vnd.android.package-archive");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.putExtra("android.intent.extra.NOT_UNKNOWN_SOURCE", true);

                    try {
                        activity.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        // If no activity handles VIEW for the package MIME type, retries with
                        // INSTALL_PACKAGE using the same URI, flags and extra. A failure here is
                        // caught by the outer handler as INSTALL_ERROR.
                        Intent fallback = new Intent("android.intent.action.INSTALL_PACKAGE");
                        fallback.setData(uri);
                        fallback.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        fallback.putExtra("android.intent.extra.NOT_UNKNOWN_SOURCE", true);
                        activity.startActivity(fallback);
                    }

                    result.success(true);
                    return;
                }

                result.error("ARG_ERROR", "path is required", null);
            } catch (Exception e) {
                result.error("INSTALL_ERROR", e.getMessage(), null);
            }

        }
    }

    /**
     * Returns null when the APK can replace the current app. Otherwise it returns a code and
     * message from the first check that fails: readable archive, same package, higher version
     * code, same signer set, then a native ABI the device supports.
     */
    public final Pair<String, String> validateApk(File file) throws PackageManager.NameNotFoundException, NoSuchAlgorithmException {
        PackageManager pm = this.getPackageManager();
        // The same flags are used for the archive and for the installed app, so their signer
        // hashes are compared like for like.
        int pmFlags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
        PackageInfo archive = pm.getPackageArchiveInfo(file.getPath(), pmFlags);
        if (archive == null) {
            return TuplesKt.to("APK_INVALID", "The downloaded update is not a valid APK (" + file.length() + " bytes). The download may be incomplete or the server sent something else.");
        } else if (!Objects.equals(archive.packageName, this.getPackageName())) {
            return TuplesKt.to("APK_WRONG_PACKAGE", "The update is for " + archive.packageName + ", not " + this.getPackageName() + ".");
        } else {
            PackageInfo installed = pm.getPackageInfo(this.getPackageName(), pmFlags);
            // Compares version codes as longs. If the installed app and the archive are both 41,
            // the result is APK_DOWNGRADE, because an equal code does not count as newer.
            long archiveCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? archive.getLongVersionCode() : archive.versionCode;
            long installedCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? installed.getLongVersionCode() : installed.versionCode;
            if (archiveCode <= installedCode) {
                return TuplesKt.to("APK_DOWNGRADE", "The update (" + archive.versionName + ", versionCode " + archiveCode + ") is not newer than the installed app (" + installed.versionName + ", versionCode " + installedCode + "), so Android refuses it. A newer build is needed, or uninstall and reinstall.");
            } else {
                Set<String> archiveSigners = this.getSigningHashes(archive);
                Set<String> installedSigners = this.getSigningHashes(installed);
                // The check is skipped when either set is empty, so an APK whose signatures could
                // not be read passes this step. The sets are compared regardless of order.
                if (!archiveSigners.isEmpty() && !installedSigners.isEmpty() && !Objects.equals(archiveSigners, installedSigners)) {
                    String installedHash = installedSigners.iterator().next();
                    String archiveHash = archiveSigners.iterator().next();
                    // The message shows at most the first 16 hex characters of the first hash from
                    // each set.
                    return TuplesKt.to("APK_SIGNATURE_MISMATCH", "The update is signed with a different key than the installed app (installed " + installedHash.substring(0, Math.min(16, installedHash.length())) + "\u2026, update " + archiveHash.substring(0, Math.min(16, archiveHash.length())) + "\u2026). Android cannot update it in place: uninstall MeatSoft and install the new APK once.");
                } else {
                    // ABIs of the native libraries packed under lib/<abi>/
                    Set<String> abis = new LinkedHashSet<>();
                    // Reopens the archive as a zip to collect the ABI folder names;
                    // try-with-resources closes it. Any read failure is reported as APK_INVALID.
                    try (ZipFile zip = new ZipFile(file)) {
                        Enumeration<? extends ZipEntry> entries = zip.entries();
                        while (entries.hasMoreElements()) {
                            String name = entryName(entries.nextElement());
                            if (isNativeLibPath(name)) {
                                abis.add(abiOfPath(name));
                            }
                        }
                    } catch (Exception e) {
                        return TuplesKt.to("APK_INVALID", "The downloaded update could not be read as an APK: " + e.getMessage());
                    }

                    // An APK with no native libraries has no ABI restriction, so it passes.
                    if (abis.isEmpty()) {
                        return null;
                    } else {
                        boolean abiMatch = false;

                        // One shared ABI is enough. An APK with arm64-v8a on a device that
                        // supports arm64-v8a and armeabi-v7a matches.
                        for (String abi : Build.SUPPORTED_ABIS) {
                            if (abis.contains(abi)) {
                                abiMatch = true;
                                break;
                            }
                        }

                        if (abiMatch) {
                            return null;
                        } else {
                            return TuplesKt.to("APK_NO_MATCHING_ABI", "The update was built for " + String.join(", ", abis) + ", but this device supports " + String.join(", ", Build.SUPPORTED_ABIS) + ".");
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the SHA-256 hex of each certificate, with duplicates removed and order kept. On API
     * 28 and above it uses the current signers when there are several, and otherwise the whole
     * certificate history, so a single signer with a rotated key gives several hashes. Missing
     * signing info gives an empty set.
     */
    public final Set<String> getSigningHashes(PackageInfo packageInfo) throws NoSuchAlgorithmException {
        Signature[] signatures;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            SigningInfo signingInfo = packageInfo.signingInfo;
            if (signingInfo == null) {
                return Collections.emptySet();
            }

            if (signingInfo.hasMultipleSigners()) {
                signatures = signingInfo.getApkContentsSigners();
            } else {
                signatures = signingInfo.getSigningCertificateHistory();
            }
        } else {
            signatures = packageInfo.signatures;
        }

        // One digest instance is reused, because digest() resets it after each call.
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        if (signatures != null) {
            ArrayList<String> hashes = new ArrayList<>(signatures.length);
            for (Signature signature : signatures) {
                // A 32-byte digest turns into 64 hex characters.
                byte[] digest = md.digest(signature.toByteArray());
                StringBuilder hex = new StringBuilder();
                for (byte value : digest) {
                    hex.append(toHex(value));
                }
                hashes.add(hex.toString());
            }

            return new LinkedHashSet<>(hashes);
        }

        return Collections.emptySet();
    }

    /**
     * Formats a byte as two lowercase hex digits. A negative byte such as -1 gives "ff", because
     * %x formats a Byte as its unsigned value.
     */
    public static final CharSequence toHex(byte value) {
        return String.format("%02x", value);
    }

    /**
     * True for entries under lib/ with at least two slashes. "lib/arm64-v8a/libapp.so" passes,
     * while "lib/x" does not.
     */
    public static final boolean isNativeLibPath(String name) {
        if (name.startsWith("lib/")) {
            int slashes = 0;
            for (int i = 0; i < name.length(); i++) {
                if (name.charAt(i) == '/') {
                    slashes++;
                }
            }
            return slashes >= 2;
        }
        return false;
    }

    public static final String entryName(ZipEntry z) {
        return z.getName();
    }

    /**
     * Returns the second path segment and relies on the name having passed isNativeLibPath. For
     * example, "lib/x86_64/libfoo.so" gives "x86_64".
     */
    public static final String abiOfPath(String name) {
        return name.split("/", -1)[1];
    }
}
