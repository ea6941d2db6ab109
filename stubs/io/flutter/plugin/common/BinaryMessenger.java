// Stand-in for Flutter's BinaryMessenger (host program, not served): messages pass as Java objects.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    void send(String channel, Object message);

    /**
     * Flutter's interface has setMessageHandler instead.
     */
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);
}
