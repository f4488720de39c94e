/*
 * Deferred call that stops updates for one PendingIntent. accept casts the client and the
 * completion source, then calls removePendingIntentUpdates with them.
 */
package app.location.internal;

import android.app.PendingIntent;

import com.google.android.gms.common.api.internal.RemoteCall;
import com.google.android.gms.tasks.TaskCompletionSource;

public final class PendingIntentRemoveOp implements RemoteCall {
    public final PendingIntent intent;

    public PendingIntentRemoveOp(PendingIntent pendingIntent) {
        this.intent = pendingIntent;
    }

    public final void accept(Object client, Object source) {
        TaskCompletionSource taskCompletionSource = (TaskCompletionSource) source;
        LocationServiceClient locationApiClient = (LocationServiceClient) client;
        // The third argument is passed as null.
        locationApiClient.removePendingIntentUpdates(this.intent, taskCompletionSource, null);
    }
}
