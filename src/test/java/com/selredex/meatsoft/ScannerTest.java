/*
 * Tests MainActivity's barcode method channel and its read, start and stop event channels.
 * BarcodeManager.scanEngine decides whether a scan engine is reported, and
 * BarcodeManager.presented holds the result the next startTrigger delivers. Each test resets both
 * and builds a fresh activity. scan sets a result and presses the trigger, which must reply true.
 */
package com.selredex.meatsoft;

import static com.selredex.meatsoft.Replies.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.datalogic.decode.BarcodeManager;
import com.datalogic.decode.DecodeResult;

import io.flutter.plugin.common.BinaryMessenger;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
public class ScannerTest {
    private static final String METHODS = "app.channel.method/barcodemanager";
    private static final String READS = "app.channel.event.barcode_listener";
    private BinaryMessenger messenger;

    @Before
    public void startApp() {
        BarcodeManager.scanEngine = true;
        BarcodeManager.presented = null;
        this.messenger = Robolectric.buildActivity(MainActivity.class).setup().get().getFlutterEngine().getDartExecutor().getBinaryMessenger();
    }

    private void scan(String symbology, String text) {
        BarcodeManager.presented = new DecodeResult(symbology, text);
        assertEquals(true, call(this.messenger, METHODS, "startTrigger", null));
    }

    @Test
    public void scannerCallsAnswerAsTheDeviceAllows() {
        // stopTrigger before any start still replies true.
        assertEquals(true, call(this.messenger, METHODS, "stopTrigger", null));
        assertEquals("SUPPORTED", call(this.messenger, METHODS, "checkCompatibility", null));
        assertEquals(true, call(this.messenger, METHODS, "startTrigger", null));
        assertEquals(true, call(this.messenger, METHODS, "stopTrigger", null));
        // reset is answered as not implemented on this channel.
        assertEquals("not implemented", call(this.messenger, METHODS, "reset", null));
        // Without a scan engine the answer is SDK_PRESENT_NO_HARDWARE, distinct from the
        // UNSUPPORTED_DEVICE given when the library itself is missing.
        BarcodeManager.scanEngine = false;
        assertEquals("SDK_PRESENT_NO_HARDWARE", call(this.messenger, METHODS, "checkCompatibility", null));
    }

    /** A plain Android device: the scanner library's classes are not there. */
    @Implements(BarcodeManager.class)
    public static class NoScannerLibrary {
        /**
         * Throwing NoClassDefFoundError from the constructor makes every attempt to create a
         * BarcodeManager fail. The error's message, the class path, is what later appears in the
         * replies.
         */
        @Implementation
        protected void __constructor__() {
            throw new NoClassDefFoundError("com/datalogic/decode/BarcodeManager");
        }
    }

    /**
     * instrumentedPackages lets Robolectric apply the NoScannerLibrary shadow to classes in the
     * library's own package.
     */
    @Test
    @Config(instrumentedPackages = "com.datalogic.decode", shadows = NoScannerLibrary.class)
    public void withoutTheScannerLibraryTheDeviceIsUnsupportedAndScansFailAsErrors() {
        assertEquals("UNSUPPORTED_DEVICE", call(this.messenger, METHODS, "checkCompatibility", null));
        // A failed start comes back as TRIGGER_ERROR. Listening for reads gets a single
        // DECODE_ERROR event at once, and both carry the missing class's message.
        assertEquals("error TRIGGER_ERROR com/datalogic/decode/BarcodeManager", call(this.messenger, METHODS, "startTrigger", null));
        Replies events = new Replies();
        this.messenger.listen(READS, null, events);
        assertEquals(List.of("error DECODE_ERROR com/datalogic/decode/BarcodeManager"), events);
    }

    @Test
    public void aReadIsSentAsJsonWithTheTextInBase64AndNoSuffix() throws Exception {
        Replies events = new Replies();
        this.messenger.listen(READS, null, events);
        // Text with quotes, a newline and non-ASCII characters survives because it is sent as
        // Base64 of its UTF-8 bytes inside the JSON; code holds the symbology.
        scan("QRCODE", "say \"hi\"\nÜber 5€");
        JSONObject read = new JSONObject((String) events.get(0));
        assertEquals("QRCODE", read.getString("code"));
        assertEquals("say \"hi\"\nÜber 5€", new String(Base64.decode(read.getString("text"), Base64.DEFAULT), StandardCharsets.UTF_8));
        // After cancel, the EAN13 read produces no event, so only the first one remains.
        this.messenger.cancel(READS, null);
        scan("EAN13", "4006381333931");
        assertEquals(1, events.size());
    }

    @Test
    public void theReadStreamStaysSilentWithoutAScanEngine() {
        // Listening while no scan engine is reported leaves the stream silent, even though
        // scanEngine is true again before the scan.
        BarcodeManager.scanEngine = false;
        Replies events = new Replies();
        this.messenger.listen(READS, null, events);
        BarcodeManager.scanEngine = true;
        scan("EAN13", "4006381333931");
        assertTrue(events.isEmpty());
    }

    @Test
    public void startAndStopStreamsSendTrueOnEachPressAndReleaseUntilCancelled() {
        Replies starts = new Replies();
        Replies stops = new Replies();
        this.messenger.listen("app.channel.event.barcode_start_listener", null, starts);
        this.messenger.listen("app.channel.event.barcode_stop_listener", null, stops);
        // Start, stop, start gives two trues on the start stream and one on the stop stream. After
        // both cancels, another press and release add nothing.
        call(this.messenger, METHODS, "startTrigger", null);
        call(this.messenger, METHODS, "stopTrigger", null);
        call(this.messenger, METHODS, "startTrigger", null);
        assertEquals(List.of(true, true), starts);
        assertEquals(List.of(true), stops);
        this.messenger.cancel("app.channel.event.barcode_start_listener", null);
        this.messenger.cancel("app.channel.event.barcode_stop_listener", null);
        call(this.messenger, METHODS, "startTrigger", null);
        call(this.messenger, METHODS, "stopTrigger", null);
        assertEquals(2, starts.size());
        assertEquals(1, stops.size());
    }
}
