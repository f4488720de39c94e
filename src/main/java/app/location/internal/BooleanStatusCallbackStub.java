/*
 * Receiving side of the boolean status callback: it decodes transaction 1 into a Status and a
 * boolean and hands them to onBooleanStatus.
 */
package app.location.internal;

import android.os.Parcel;

import com.google.android.gms.common.api.Status;

public abstract class BooleanStatusCallbackStub extends BinderStub implements BooleanStatusCallback {
    public BooleanStatusCallbackStub() {
        super("com.google.android.gms.location.internal.IBooleanStatusCallback");
    }

    public final boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags) {
        // Any other code returns false, so the transaction is reported as not handled.
        if (code != 1) {
            return false;
        }
        Status status = (Status) ParcelHelpers.readParcelable(data, Status.CREATOR);
        // Any nonzero int reads as true, so 2 gives true and 0 gives false.
        boolean value = data.readInt() != 0;
        ParcelHelpers.enforceNoData(data);
        onBooleanStatus(status, value);
        return true;
    }
}
