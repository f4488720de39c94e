package app.location.internal;

import com.google.android.gms.location.LocationRequest;

import com.google.android.gms.common.api.internal.RemoteCall;
import apisupport.ApiCall;
import com.google.android.gms.tasks.TaskCompletionSource;

/**
 * Remote call that starts callback-based updates for the holder and request. LocationUpdatesStopOp
 * has the same fields but removes the updates.
 */
public final class LocationUpdatesStartOp implements RemoteCall {
    public final LocationListenerHolder holder;
    public final LocationRequest request;

    public LocationUpdatesStartOp(LocationListenerHolder locationListenerHolder, LocationRequest locationRequest) {
        this.holder = locationListenerHolder;
        this.request = locationRequest;
    }

    public final void accept(Object obj, Object obj2) {
        TaskCompletionSource taskCompletionSource = (TaskCompletionSource) obj2;
        LocationServiceClient locationApiClient = (LocationServiceClient) obj;
        ApiCall.Feature feature = ApiFeatures.FEATURE;
        locationApiClient.requestLocationUpdates(this.holder, this.request, taskCompletionSource);
    }
}
