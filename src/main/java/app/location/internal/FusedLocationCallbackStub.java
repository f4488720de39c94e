package app.location.internal;

import android.os.Parcel;
import android.os.RemoteException;

/**
 * Code 1 carries a StatusResult for onResult. Code 2 has no payload and goes to onRelease. Other
 * codes return false.
 */
public abstract class FusedLocationCallbackStub extends BinderStub implements FusedLocationCallback {
    public FusedLocationCallbackStub() {
        super("com.google.android.gms.location.internal.IFusedLocationProviderCallback");
    }

    @Override
    public final boolean dispatchTransaction(int i, Parcel parcel, Parcel parcel2, int i2) throws RemoteException {
        if (i != 1) {
            if (i != 2) {
                return false;
            }
            onRelease();
        } else {
            StatusResult statusResult = (StatusResult) ParcelHelpers.readParcelable(parcel, StatusResult.CREATOR);
            ParcelHelpers.enforceNoData(parcel);
            onResult(statusResult);
        }
        return true;
    }
}
