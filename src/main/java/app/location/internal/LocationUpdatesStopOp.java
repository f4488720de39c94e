/*
 * Defers removal of location updates. It stores a listener holder and a request, and when accept
 * runs with a LocationServiceClient and a TaskCompletionSource, passes all three to
 * removeLocationUpdates.
 */
package app.location.internal;

import com.google.android.gms.location.LocationRequest;

import com.google.android.gms.common.api.internal.RemoteCall;
import com.google.android.gms.tasks.TaskCompletionSource;

public final class LocationUpdatesStopOp implements RemoteCall {
    public final LocationListenerHolder holder;
    public final LocationRequest request;

    public LocationUpdatesStopOp(LocationListenerHolder locationListenerHolder, LocationRequest locationRequest) {
        this.holder = locationListenerHolder;
        this.request = locationRequest;
    }

    /**
     * Arguments arrive untyped, client first and completion source second; the casts throw
     * ClassCastException on other types.
     */
    public final void accept(Object client, Object source) {
        TaskCompletionSource taskCompletionSource = (TaskCompletionSource) source;
        LocationServiceClient locationApiClient = (LocationServiceClient) client;
        locationApiClient.removeLocationUpdates(this.holder, this.request, taskCompletionSource);
    }
}
