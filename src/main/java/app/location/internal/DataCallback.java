/*
 * Carries one listener registration to the location service as a parcel: an operation code, the
 * DataRequest, the listener Binder and the callback Binder. CREATOR reads it back through
 * RequestParcelCreator, so the field numbers written here must match what that creator reads.
 */
package app.location.internal;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

/**
 * Adds (operation 1) or removes (2) a listener Binder at the service; the service answers through
 * the FusedLocationCallback Binder. Written as the safe-parcel that RequestParcelCreator reads.
 */
public final class DataCallback implements Parcelable {
    public static final int ADD = 1;
    public static final int REMOVE = 2;
    public static final Parcelable.Creator<DataCallback> CREATOR = new RequestParcelCreator();

    public final int operation;
    public final DataRequest request;
    public final IBinder listener;
    public final IBinder callback;

    public DataCallback(int operation, DataRequest request, IBinder listener, IBinder callback) {
        this.operation = operation;
        this.request = request;
        this.listener = listener;
        this.callback = callback;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel parcel, int flags) {
        // Fields 1 to 4 sit inside a framed object; the header position is kept so
        // finishObjectHeader can fill in the total length.
        int header = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeInt(parcel, 1, this.operation);
        // With the last argument false, a null request or Binder is left out of the parcel instead
        // of being written as null.
        SafeParcelWriter.writeParcelable(parcel, 2, this.request, flags, false);
        SafeParcelWriter.writeIBinder(parcel, 3, this.listener, false);
        SafeParcelWriter.writeIBinder(parcel, 4, this.callback, false);
        SafeParcelWriter.finishObjectHeader(parcel, header);
    }
}
