/*
 * Wraps a LocationRequest so it can travel inside a DataCallback; both reading and writing go
 * through ParcelHelpers, so the two must stay paired.
 */
package app.location.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.location.LocationRequest;

/**
 * The request of a DataCallback: the LocationRequest, or none for an orientation listener.
 */
public final class DataRequest implements Parcelable {
    public static final Parcelable.Creator<DataRequest> CREATOR = new Parcelable.Creator<DataRequest>() {
        public DataRequest createFromParcel(Parcel parcel) {
            return new DataRequest((LocationRequest) ParcelHelpers.readParcelable(parcel, LocationRequest.CREATOR));
        }

        public DataRequest[] newArray(int size) {
            return new DataRequest[size];
        }
    };

    public final LocationRequest request;

    public DataRequest(LocationRequest request) {
        this.request = request;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel parcel, int flags) {
        // Only the LocationRequest is written, which is all createFromParcel reads back.
        ParcelHelpers.writeParcelable(parcel, this.request);
    }
}
