package app.location.internal;

import android.os.Parcel;

import com.google.android.gms.common.api.Status;

/**
 * Binder stub for IBooleanStatusCallback. Only transaction code 1 is handled; any other code
 * returns false.
 */
public abstract class BooleanStatusCallbackStub extends BinderStub implements BooleanStatusCallback {
    public BooleanStatusCallbackStub() {
        super("com.google.android.gms.location.internal.IBooleanStatusCallback");
    }

    public final boolean dispatchTransaction(int i, Parcel parcel, Parcel parcel2, int i2) {
        if (i != 1) {
            return false;
        }
        Status status = (Status) ParcelHelpers.readParcelable(parcel, Status.CREATOR);
        // The boolean arrives as an int, and any nonzero value reads as true.
        boolean z = parcel.readInt() != 0;
        ParcelHelpers.enforceNoData(parcel);
        onBooleanStatus(status, z);
        return true;
    }
}
