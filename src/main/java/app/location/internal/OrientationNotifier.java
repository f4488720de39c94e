/*
 * Carries one DeviceOrientation to a listener through ListenerHolder; DeviceOrientationHolder
 * creates one per update. notifyListener casts the listener to DeviceOrientationListener and
 * passes the stored orientation. A failed notification is ignored.
 */
package app.location.internal;

import com.google.android.gms.location.DeviceOrientation;
import com.google.android.gms.location.DeviceOrientationListener;

import com.google.android.gms.common.api.internal.ListenerHolder;

public final class OrientationNotifier implements ListenerHolder.Notifier {
    public final DeviceOrientation orientation;

    public OrientationNotifier(DeviceOrientationHolder deviceOrientationHolder, DeviceOrientation deviceOrientation) {
        this.orientation = deviceOrientation;
    }

    public final void notifyListener(Object listener) {
        ((DeviceOrientationListener) listener).onDeviceOrientationChanged(this.orientation);
    }

    public final void onNotifyListenerFailed() {
    }
}
