/*
 * Starts the app under Robolectric and checks four things: the application is a
 * MeatSoftApplication, MainActivity makes the system bars show transiently on swipe, and its
 * engine answers one call on each of three method channels. stopTrigger replies true, getAndroidId
 * replies with an empty string when no id is set, and installApk without a path is refused with
 * ARG_ERROR.
 */
package com.selredex.meatsoft;

import static com.selredex.meatsoft.Replies.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.WindowInsetsController;

import io.flutter.plugin.common.BinaryMessenger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void androidStartsTheAppAndMainActivityAnswersOnItsChannels() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MeatSoftApplication);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, activity.getWindow().getInsetsController().getSystemBarsBehavior());
        BinaryMessenger messenger = activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
        assertEquals(true, call(messenger, "app.channel.method/barcodemanager", "stopTrigger", null));
        assertEquals("", call(messenger, "app.channel.method/deviceinfo", "getAndroidId", null));
        assertEquals("error ARG_ERROR path is required", call(messenger, "app.channel.method/appupdate", "installApk", null));
    }
}
