package app.location.internal;

import com.google.android.gms.location.zzac;

import com.google.android.gms.common.api.internal.RemoteCall;
import apisupport.ApiCall;
import com.google.android.gms.tasks.TaskCompletionSource;

/**
 * Stateless remote call, shared as INSTANCE, that requests updates using the request built by
 * zzac.zza().
 */
public final class DefaultRequestOp implements RemoteCall {
    public static final DefaultRequestOp INSTANCE = new DefaultRequestOp();

    public final void accept(Object obj, Object obj2) {
        TaskCompletionSource taskCompletionSource = (TaskCompletionSource) obj2;
        LocationServiceClient locationApiClient = (LocationServiceClient) obj;
        ApiCall.Feature feature = ApiFeatures.FEATURE;
        locationApiClient.requestDefaultUpdates(zzac.zza(), taskCompletionSource);
    }
}
