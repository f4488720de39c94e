/*
 * Deferred call that starts location updates delivered to a PendingIntent. It stores the intent
 * and the request, and accept later hands both to requestPendingIntentUpdates.
 */
package app.location.internal;

import android.app.PendingIntent;

import com.google.android.gms.location.LocationRequest;

import com.google.android.gms.common.api.internal.RemoteCall;
import com.google.android.gms.tasks.TaskCompletionSource;

public final class PendingIntentRequestOp implements RemoteCall {
    public final PendingIntent intent;
    public final LocationRequest request;

    public PendingIntentRequestOp(PendingIntent pendingIntent, LocationRequest locationRequest) {
        this.intent = pendingIntent;
        this.request = locationRequest;
    }

    /**
     * Client first, completion source second; the casts throw ClassCastException on other types,
     * and the completion source is forwarded unsettled.
     */
    public final void accept(Object client, Object source) {
        TaskCompletionSource taskCompletionSource = (TaskCompletionSource) source;
        LocationServiceClient locationApiClient = (LocationServiceClient) client;
        locationApiClient.requestPendingIntentUpdates(this.intent, this.request, taskCompletionSource);
    }
}
