/*
 * Stand-in for Flutter's BinaryMessenger, which is on no registry here. It routes a method call sent
 * on a channel name to the handler registered for that name, in process and without the codec. As in
 * Flutter, a channel with no handler answers like notImplemented, a handler's exception is answered
 * as error "error", and a second reply to one call is refused.
 */
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

public class BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();

    void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler) {
        handlers.put(channel, handler);
    }

    /** Sends a call as the Dart app does; reply gets the one answer. */
    public void send(String channel, MethodCall call, MethodChannel.Result reply) {
        MethodChannel.Result once = new MethodChannel.Result() {
            private boolean replied;

            private void submit() {
                if (replied) {
                    throw new IllegalStateException("Reply already submitted");
                }
                replied = true;
            }

            @Override
            public void success(Object result) {
                submit();
                reply.success(result);
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                submit();
                reply.error(errorCode, errorMessage, errorDetails);
            }

            @Override
            public void notImplemented() {
                submit();
                reply.notImplemented();
            }
        };
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            once.notImplemented();
            return;
        }
        try {
            handler.onMethodCall(call, once);
        } catch (RuntimeException e) {
            once.error("error", e.getMessage(), null);
        }
    }
}
