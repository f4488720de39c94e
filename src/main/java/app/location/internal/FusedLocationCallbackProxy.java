package app.location.internal;

import android.os.IBinder;

/**
 * Client-side proxy for IFusedLocationProviderCallback. The descriptor must match the one in
 * FusedLocationCallbackStub.
 */
public final class FusedLocationCallbackProxy extends ProxyBase implements FusedLocationCallback {
    public FusedLocationCallbackProxy(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.location.internal.IFusedLocationProviderCallback");
    }
}
