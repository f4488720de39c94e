/*
 * Notifier that, when a ListenerHolder runs it, releases the listener held by its
 * LocationCallbackStub through getHolder().releaseListener(). The LocationCallback passed in is
 * cast but not called.
 */
package app.location.internal;

import com.google.android.gms.location.LocationCallback;

import com.google.android.gms.common.api.internal.ListenerHolder;

public final class LocationCallbackRemover implements ListenerHolder.Notifier {
    public final LocationCallbackStub stub;

    public LocationCallbackRemover(LocationCallbackStub locationCallbackStub) {
        this.stub = locationCallbackStub;
    }

    public final void notifyListener(Object listener) {
        LocationCallback callback = (LocationCallback) listener;
        this.stub.getHolder().releaseListener();
    }

    public final void onNotifyListenerFailed() {
    }
}
