/*
 * Packages a current-location request and its cancellation token so they can be run later against
 * a LocationServiceClient. accept receives the client and the completion source as plain Objects,
 * casts them, and delegates.
 */
package app.location.internal;

import com.google.android.gms.location.CurrentLocationRequest;

import com.google.android.gms.common.api.internal.RemoteCall;
import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.TaskCompletionSource;

/**
 * Remote call for a single current location. The cancellation token is passed to
 * getCurrentLocation unchanged.
 */
public final class CurrentLocationOp implements RemoteCall {
    public final CancellationToken cancellationToken;
    public final CurrentLocationRequest request;

    public CurrentLocationOp(CurrentLocationRequest currentLocationRequest, CancellationToken cancellationToken) {
        this.request = currentLocationRequest;
        this.cancellationToken = cancellationToken;
    }

    /**
     * The client comes first and the completion source second; either cast throws
     * ClassCastException for other types. accept does not settle the completion source itself, it
     * only forwards it to getCurrentLocation.
     */
    public final void accept(Object client, Object source) {
        TaskCompletionSource taskCompletionSource = (TaskCompletionSource) source;
        LocationServiceClient locationApiClient = (LocationServiceClient) client;
        locationApiClient.getCurrentLocation(this.request, this.cancellationToken, taskCompletionSource);
    }
}
