package com.selredex.meatsoft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void androidStartsTheAppAndMainActivityAnswersOnItsChannels() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MeatSoftApplication);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        BinaryMessenger messenger = activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
        Replies replies = new Replies();
        messenger.invokeMethod("app.channel.method/barcodemanager", new MethodCall("stopTrigger", null), replies);
        messenger.invokeMethod("app.channel.method/deviceinfo", new MethodCall("getAndroidId", null), replies);
        messenger.invokeMethod("app.channel.method/appupdate", new MethodCall("installApk", null), replies);
        assertEquals("[true, , error ARG_ERROR path is required]", replies.toString());
    }
}
