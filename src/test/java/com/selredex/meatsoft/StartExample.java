/*
 * Runs a script against the app. It builds MainActivity as Android does, then reads the file named
 * by the script property one line at a time. Each step acts on the current engine's messenger or
 * on the device state, and replies and events are printed through printer sinks. After each step
 * the main looper is idled and every activity the app started is printed, so output follows the
 * order things happen. Engine steps switch which messenger later call, listen and cancel steps
 * use.
 */
package com.selredex.meatsoft;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;

import com.datalogic.decode.BarcodeManager;
import com.datalogic.decode.DecodeResult;
import com.datalogic.device.info.SYSTEM;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the app as Android does, then plays the Dart side and the outside world from the script
 * named by -Dscript, one step a line, printing each reply and event as it comes (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        BinaryMessenger activityMessenger = controller.get().getFlutterEngine().getDartExecutor().getBinaryMessenger();
        // messenger starts as the activity's and is swapped by engine steps. activityMessenger is
        // kept so that engine end can return to it.
        BinaryMessenger messenger = activityMessenger;
        for (String raw : Files.readAllLines(Path.of(System.getProperty("script")))) {
            String line = raw.trim();
            // Splitting into at most three words keeps a scan's text whole in word[2]; for
            // example, "scan EAN13 a b" gives word[2] = "a b".
            String[] word = line.split("\\s+", 3);
            // A blank line splits into a single empty word, and lines starting with # are
            // comments; both are skipped.
            if (word[0].isEmpty() || word[0].startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            // rest is everything after the step name; for a listen step, it is the channel name.
            String rest = line.substring(word[0].length()).trim();
            switch (word[0]) {
                case "call":
                    // A call step takes the channel and method first, then name=value arguments.
                    String[] parts = rest.split("\\s+");
                    Map<String, Object> arguments = new HashMap<>();
                    for (int i = 2; i < parts.length; i++) {
                        String[] pair = parts[i].split("=", 2);
                        // A file named here is first copied into the app's cache folder, where
                        // the Dart side downloads an update.
                        File file = new File(pair[1]);
                        if (file.isFile()) {
                            File download = new File(app.getCacheDir(), file.getName());
                            Files.copy(file.toPath(), download.toPath(), StandardCopyOption.REPLACE_EXISTING);
                            pair[1] = download.getPath();
                        }
                        arguments.put(pair[0], pair[1]);
                    }
                    // With no arguments the call carries null rather than an empty map.
                    messenger.invokeMethod(parts[0], new MethodCall(parts[1], arguments.isEmpty() ? null : arguments), printer("reply"));
                    break;
                case "listen":
                    messenger.listen(rest, null, printer("event " + rest));
                    break;
                case "cancel":
                    messenger.cancel(rest, null);
                    break;
                case "scan":
                    // This only sets the result; a later startTrigger call delivers it.
                    BarcodeManager.presented = new DecodeResult(word[1], word[2]);
                    break;
                case "battery":
                    Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
                    for (String extra : rest.split("\\s+")) {
                        String[] pair = extra.split("=", 2);
                        // Values made only of digits, with an optional minus sign, become int
                        // extras, as in temperature=-5. Others, such as technology=Li-ion, become
                        // string extras.
                        if (pair[1].matches("-?\\d+")) {
                            battery.putExtra(pair[0], Integer.parseInt(pair[1]));
                        } else {
                            battery.putExtra(pair[0], pair[1]);
                        }
                    }
                    app.sendStickyBroadcast(battery);
                    break;
                case "device":
                    // The rest of the line becomes Build.MANUFACTURER.
                    ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", rest);
                    break;
                case "serial":
                    SYSTEM.SERIAL_NUMBER = rest;
                    break;
                case "engine":
                    // "engine end" calls a on every listener in r4.b_2.g.listeners and goes back
                    // to the activity's messenger. Any other word creates a FlutterEngine, passes
                    // it to c on each listener and makes its messenger current.
                    if (rest.equals("end")) {
                        r4.b_2.g.listeners.forEach(r4.a_2::a);
                        messenger = activityMessenger;
                    } else {
                        FlutterEngine engine = new FlutterEngine(app);
                        r4.b_2.g.listeners.forEach(listener -> listener.c(engine));
                        messenger = engine.getDartExecutor().getBinaryMessenger();
                    }
                    break;
                case "finish":
                    controller.pause().stop().destroy();
                    break;
                default:
                    throw new IllegalArgumentException("unknown step: " + line);
            }
            // Idling runs posted work and broadcast delivery before started activities are
            // drained, so the printout includes the step's effects.
            shadowOf(Looper.getMainLooper()).idle();
            // getNextStartedActivity removes each intent it returns, so the loop prints each
            // started activity once and stops at null.
            for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
                System.out.println("started: " + started.getAction() + " " + started.getData() + " " + started.getType() + " flags=0x" + Integer.toHexString(started.getFlags()));
            }
        }
    }

    /**
     * A Replies that also prints each value with its label as it is added, so replies and events
     * appear in the output in arrival order.
     */
    private static Replies printer(String label) {
        return new Replies() {
            @Override
            public boolean add(Object value) {
                System.out.println(label + ": " + value);
                return super.add(value);
            }
        };
    }
}
