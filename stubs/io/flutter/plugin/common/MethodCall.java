// Stand-in for Flutter's MethodCall (not served): a method name and its arguments.
package io.flutter.plugin.common;

import java.util.Map;
import org.jetbrains.annotations.Nullable;

public final class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    /** The argument under key, when the arguments are a map; else null. */
    @Nullable
    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        return arguments instanceof Map ? (T) ((Map<?, ?>) arguments).get(key) : null;
    }
}
