package app.location.internal;

import com.google.android.gms.location.zzac;

import com.google.android.gms.common.api.internal.RemoteCall;
import com.google.android.gms.tasks.TaskCompletionSource;

/**
 * Stateless remote call, shared as INSTANCE, that asks for the device's location availability with
 * the request built by zzac.zza().
 */
public final class DefaultRequestOp implements RemoteCall {
    public static final DefaultRequestOp INSTANCE = new DefaultRequestOp();

    public final void accept(Object client, Object source) {
        TaskCompletionSource taskCompletionSource = (TaskCompletionSource) source;
        LocationServiceClient locationApiClient = (LocationServiceClient) client;
        locationApiClient.getLocationAvailability(zzac.zza(), taskCompletionSource);
    }
}
