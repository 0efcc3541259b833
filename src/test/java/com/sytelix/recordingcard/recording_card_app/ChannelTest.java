package com.sytelix.recordingcard.recording_card_app;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Launches MainActivity on the start's Phone and sends the Dart app's calls to it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Phone.PrintService.class)
public abstract class ChannelTest {
    static final String SHARE = "recording_card_app/share";
    static final String SYSTEM = "recording_card_app/system";

    Phone phone;
    MainActivity activity;

    @Before
    public void launch() throws IOException {
        phone = new Phone(new PrintStream(OutputStream.nullOutputStream()));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Sends METHOD with arguments given as name, value, ... and returns its reply so far. */
    Reply send(String channel, String method, Object... arguments) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < arguments.length; i += 2) {
            map.put((String) arguments[i], arguments[i + 1]);
        }
        Reply reply = new Reply();
        activity.getFlutterEngine().getDartExecutor().getBinaryMessenger().send(channel, new MethodCall(method, map), reply);
        return reply;
    }

    /** Runs the phone for that many seconds. */
    void tick(int seconds) {
        for (int i = 0; i < seconds; i++) {
            phone.tick(activity);
        }
    }

    /** The one reply to a call: "success", "notImplemented" or the error code, with the value. */
    static final class Reply implements MethodChannel.Result {
        String kind;
        Object value;

        @Override
        public void success(Object result) {
            kind = "success";
            value = result;
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            kind = errorCode;
            value = errorMessage;
        }

        @Override
        public void notImplemented() {
            kind = "notImplemented";
        }
    }
}
