// Stand-in for Flutter's engine (io.flutter.embedding.engine.FlutterEngine), which no registry
// serves: it runs no Dart, it only holds the Dart executor whose messenger carries channel calls.
package io.flutter.embedding.engine;

import io.flutter.embedding.engine.dart.DartExecutor;

public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();

    /** The engine's Dart executor. */
    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }
}
