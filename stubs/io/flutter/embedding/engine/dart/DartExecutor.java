/*
 * Stand-in for the Flutter embedding's DartExecutor, which is on no registry here. It holds the
 * messenger of the method channels, and playCalls plays the Dart app: it sends the method calls of a
 * calls file over their channels and prints each reply.
 */
package io.flutter.embedding.engine.dart;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.json.JSONException;
import org.json.JSONObject;

public class DartExecutor {
    private final BinaryMessenger binaryMessenger = new BinaryMessenger();

    public BinaryMessenger getBinaryMessenger() {
        return binaryMessenger;
    }

    /**
     * Reads one call a line, "CHANNEL METHOD {json arguments}" (blank and '#' lines are skipped),
     * sends it and prints "METHOD -> REPLY". tick runs the host's main looper for one second of device
     * time: once, and again until the reply comes, 60 seconds at most.
     */
    public void playCalls(BufferedReader calls, PrintStream out, Runnable tick) throws IOException, JSONException {
        String line;
        while ((line = calls.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] parts = line.split("\\s+", 3);
            Map<String, Object> arguments = new HashMap<>();
            if (parts.length > 2) {
                JSONObject json = new JSONObject(parts[2]);
                for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    arguments.put(key, json.isNull(key) ? null : json.get(key));
                }
            }
            String[] reply = {null};
            binaryMessenger.send(parts[0], new MethodCall(parts[1], arguments), new MethodChannel.Result() {
                @Override
                public void success(Object result) {
                    reply[0] = "success: " + toJson(result);
                }

                @Override
                public void error(String errorCode, String errorMessage, Object errorDetails) {
                    reply[0] = "error: " + errorCode + " " + errorMessage;
                }

                @Override
                public void notImplemented() {
                    reply[0] = "notImplemented";
                }
            });
            int seconds = 0;
            do {
                tick.run();
            } while (reply[0] == null && ++seconds < 60);
            out.println(parts[1] + " -> " + (reply[0] != null ? reply[0] : "no reply"));
        }
    }

    private static String toJson(Object value) {
        String json = value instanceof String ? JSONObject.quote((String) value) : value instanceof Map ? new JSONObject((Map<?, ?>) value).toString() : String.valueOf(value);
        return json.replace("\\/", "/");
    }
}
