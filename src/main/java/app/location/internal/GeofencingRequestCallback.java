/*
 * Carries the request ids of the geofences to remove as a plain string array, written and read
 * with Parcel's string-array calls.
 */
package app.location.internal;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Names the geofences to remove, by their request ids.
 */
public final class GeofencingRequestCallback implements Parcelable {
    public static final Parcelable.Creator<GeofencingRequestCallback> CREATOR = new Parcelable.Creator<GeofencingRequestCallback>() {
        public GeofencingRequestCallback createFromParcel(Parcel parcel) {
            // createStringArray reads back exactly what writeStringArray wrote, a null array
            // included.
            return new GeofencingRequestCallback(parcel.createStringArray());
        }

        public GeofencingRequestCallback[] newArray(int size) {
            return new GeofencingRequestCallback[size];
        }
    };

    public final String[] requestIds;

    public GeofencingRequestCallback(String[] requestIds) {
        this.requestIds = requestIds;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeStringArray(this.requestIds);
    }
}
