package com.sytelix.recordingcard.recording_card_app;

import java.io.BufferedReader;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The start: launches MainActivity as Android does, on a phone, then lets the Flutter stand-in play
 * the Dart app's calls from the file named by -Dcalls and print each reply.
 * mvn -q test -Dtest=Launch -Dcalls=calls.txt
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Phone.PrintService.class)
public class Launch {
    @Test
    public void start() throws Exception {
        Phone phone = new Phone(System.out);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        try (BufferedReader calls = Files.newBufferedReader(Paths.get(System.getProperty("calls", "calls.txt")))) {
            activity.getFlutterEngine().getDartExecutor().playCalls(calls, System.out, () -> phone.tick(activity));
        }
    }
}
