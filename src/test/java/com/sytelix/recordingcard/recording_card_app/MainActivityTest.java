package com.sytelix.recordingcard.recording_card_app;

import static org.junit.Assert.assertEquals;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void bothChannelsAnswerAndUnknownMethodsAreNotImplemented() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (String channel : new String[]{"recording_card_app/share", "recording_card_app/system"}) {
            String[] reply = {null};
            activity.getFlutterEngine().getDartExecutor().getBinaryMessenger().send(channel, new MethodCall("noSuchMethod", Collections.emptyMap()), new MethodChannel.Result() {
                public void success(Object result) { reply[0] = "success"; }
                public void error(String code, String message, Object details) { reply[0] = code; }
                public void notImplemented() { reply[0] = "notImplemented"; }
            });
            assertEquals("notImplemented", reply[0]);
        }
        assertEquals("com.sytelix.recordingcard.recording_card_app", activity.getPackageName());
    }
}
