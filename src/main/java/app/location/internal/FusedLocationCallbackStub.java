/*
 * Receiving side matching FusedLocationCallbackProxy. dispatchTransaction maps code 1 to onResult
 * with a decoded StatusResult and code 2 to onRelease. Any other code returns false and is left
 * unhandled.
 */
package app.location.internal;

import android.os.Parcel;
import android.os.RemoteException;

public abstract class FusedLocationCallbackStub extends BinderStub implements FusedLocationCallback {
    public FusedLocationCallbackStub() {
        super("com.google.android.gms.location.internal.IFusedLocationProviderCallback");
    }

    @Override
    public final boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code != 1) {
            if (code != 2) {
                return false;
            }
            // Code 2 carries no payload, so nothing is read; a RemoteException from onRelease
            // propagates out.
            onRelease();
        } else {
            StatusResult statusResult = (StatusResult) ParcelHelpers.readParcelable(data, StatusResult.CREATOR);
            ParcelHelpers.enforceNoData(data);
            onResult(statusResult);
        }
        return true;
    }
}
