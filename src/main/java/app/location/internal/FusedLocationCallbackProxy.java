/*
 * Sending side of the fused location callback. Each method writes its arguments into a parcel from
 * newParcel and sends it with transactOneway under the code that FusedLocationCallbackStub
 * expects: 1 for a result, 2 for release.
 */
package app.location.internal;

import android.os.IBinder;
import android.os.Parcel;

public final class FusedLocationCallbackProxy extends ProxyBase implements FusedLocationCallback {
    public FusedLocationCallbackProxy(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.location.internal.IFusedLocationProviderCallback");
    }

    @Override
    public final void onResult(StatusResult statusResult) {
        Parcel data = newParcel();
        ParcelHelpers.writeParcelable(data, statusResult);
        transactOneway(1, data);
    }

    @Override
    public final void onRelease() {
        // Release carries no arguments, so the parcel is sent empty.
        transactOneway(2, newParcel());
    }
}
