/*
 * Carries one LocationAvailability value to a listener through ListenerHolder. notifyListener
 * casts the listener to LocationCallback and passes it the stored value. A failed notification is
 * ignored.
 */
package app.location.internal;

import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;

import com.google.android.gms.common.api.internal.ListenerHolder;

public final class AvailabilityNotifier implements ListenerHolder.Notifier {
    public final LocationAvailability availability;

    public AvailabilityNotifier(LocationCallbackStub locationCallbackStub, LocationAvailability locationAvailability) {
        this.availability = locationAvailability;
    }

    /**
     * The cast throws ClassCastException if the holder's listener is not a LocationCallback.
     */
    public final void notifyListener(Object listener) {
        ((LocationCallback) listener).onLocationAvailability(this.availability);
    }

    public final void onNotifyListenerFailed() {
    }
}
