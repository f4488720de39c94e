package app.location.internal;

import com.google.android.gms.location.CurrentLocationRequest;

import com.google.android.gms.common.api.internal.RemoteCall;
import apisupport.ApiCall;
import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.TaskCompletionSource;

/**
 * Remote call for a single current location. The cancellation token, stored in the field named
 * callback, is passed to getCurrentLocation unchanged.
 */
public final class CurrentLocationOp implements RemoteCall {
    public final CancellationToken callback;
    public final CurrentLocationRequest request;

    public CurrentLocationOp(CurrentLocationRequest currentLocationRequest, CancellationToken cancellationToken) {
        this.request = currentLocationRequest;
        this.callback = cancellationToken;
    }

    public final void accept(Object obj, Object obj2) {
        TaskCompletionSource taskCompletionSource = (TaskCompletionSource) obj2;
        LocationServiceClient locationApiClient = (LocationServiceClient) obj;
        ApiCall.Feature feature = ApiFeatures.FEATURE;
        locationApiClient.getCurrentLocation(this.request, this.callback, taskCompletionSource);
    }
}
