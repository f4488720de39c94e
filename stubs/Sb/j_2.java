// Stand-in for Flutter's host activity (not served): it creates the engine and calls e(engine), the
// configure-engine hook, during onCreate. It shows no Flutter view.
package Sb;

import android.app.Activity;
import android.os.Bundle;
import io.flutter.embedding.engine.FlutterEngine;

public class j_2 extends Activity {
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine();
        e(flutterEngine);
    }

    /** Configures the engine: subclasses register their channels here. */
    public void e(FlutterEngine flutterEngine) {}

    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }
}
