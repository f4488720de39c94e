/*
 * Carries one LocationResult to a listener through ListenerHolder. notifyListener casts the
 * listener to LocationCallback and passes the stored result. A failed notification is ignored.
 */
package app.location.internal;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;

import com.google.android.gms.common.api.internal.ListenerHolder;

public final class LocationResultNotifier implements ListenerHolder.Notifier {
    public final LocationResult result;

    public LocationResultNotifier(LocationCallbackStub locationCallbackStub, LocationResult locationResult) {
        this.result = locationResult;
    }

    /**
     * The cast throws ClassCastException if the holder's listener is not a LocationCallback.
     */
    public final void notifyListener(Object listener) {
        ((LocationCallback) listener).onLocationResult(this.result);
    }

    public final void onNotifyListenerFailed() {
    }
}
