package app.location.internal;

import android.app.PendingIntent;

import com.google.android.gms.common.api.internal.RemoteCall;
import apisupport.ApiCall;
import com.google.android.gms.tasks.TaskCompletionSource;

/**
 * Remote call that stops updates for a PendingIntent. The third argument to
 * removePendingIntentUpdates is always null here.
 */
public final class PendingIntentRemoveOp implements RemoteCall {
    public final PendingIntent intent;

    public PendingIntentRemoveOp(PendingIntent pendingIntent) {
        this.intent = pendingIntent;
    }

    public final void accept(Object obj, Object obj2) {
        TaskCompletionSource taskCompletionSource = (TaskCompletionSource) obj2;
        LocationServiceClient locationApiClient = (LocationServiceClient) obj;
        ApiCall.Feature feature = ApiFeatures.FEATURE;
        locationApiClient.removePendingIntentUpdates(this.intent, taskCompletionSource, null);
    }
}
