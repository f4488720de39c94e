// Stand-in for Flutter's Dart executor (not served): it only hands out the engine's binary messenger.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;

public class DartExecutor {
    private final BinaryMessenger messenger = new BinaryMessenger();

    /** The binary messenger that the engine's channels share. */
    public BinaryMessenger getBinaryMessenger() {
        return messenger;
    }
}
