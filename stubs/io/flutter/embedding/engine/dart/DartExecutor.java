// Stand-in for Flutter's DartExecutor (host program, not served). It plays the Dart side: it keeps
// what native sends on each channel and each channel's method handler, and lets a caller invoke a
// method with arguments and get its reply. Messages pass as Java objects, with no encoding.
package io.flutter.embedding.engine.dart;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class DartExecutor implements BinaryMessenger {
    /** The reply of a method that the handler does not implement. */
    public static final Object NOT_IMPLEMENTED = "not implemented";

    private final Map<String, List<Object>> messages = new HashMap<>();
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    @Override
    public synchronized void send(String channel, Object message) {
        messages.computeIfAbsent(channel, name -> new ArrayList<>()).add(message);
    }

    @Override
    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        handlers.put(channel, handler);
    }

    /** Returns and forgets what native has sent on the channel so far. */
    public synchronized List<Object> takeMessages(String channel) {
        List<Object> sent = messages.remove(channel);
        return sent == null ? new ArrayList<>() : sent;
    }

    /** Invokes a method as Dart does, and returns its reply (null when it gave none). */
    public Object invokeMethod(String channel, String method, Object arguments) {
        Object[] reply = new Object[1];
        handlers.get(channel).onMethodCall(new MethodCall(method, arguments), new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                reply[0] = result;
            }

            @Override
            public void notImplemented() {
                reply[0] = NOT_IMPLEMENTED;
            }
        });
        return reply[0];
    }
}
