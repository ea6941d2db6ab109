// Stand-in for Flutter's MethodCall (host program, not served): arguments are a Map, as Dart sends them.
package io.flutter.plugin.common;

import java.util.Map;

public class MethodCall {
    public final String method;
    private final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        // A JSONObject, which Flutter also reads, fails here.
        return arguments == null ? null : (T) ((Map<String, Object>) arguments).get(key);
    }
}
