/*
 * Parcels where the service should answer: a strong Binder first, then a PendingIntent through
 * ParcelHelpers. createFromParcel reads them in that same order, so the two methods must change
 * together.
 */
package app.location.internal;

import android.app.PendingIntent;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Where the service answers a request: a callback Binder, or a PendingIntent for location updates.
 */
public final class LocationReceiver implements Parcelable {
    public static final Parcelable.Creator<LocationReceiver> CREATOR = new Parcelable.Creator<LocationReceiver>() {
        public LocationReceiver createFromParcel(Parcel parcel) {
            // Either part may be absent; readStrongBinder gives null where writeStrongBinder wrote
            // a null Binder.
            return new LocationReceiver(parcel.readStrongBinder(), (PendingIntent) ParcelHelpers.readParcelable(parcel, PendingIntent.CREATOR));
        }

        public LocationReceiver[] newArray(int size) {
            return new LocationReceiver[size];
        }
    };

    public final IBinder binder;
    public final PendingIntent intent;

    public LocationReceiver(IBinder binder, PendingIntent intent) {
        this.binder = binder;
        this.intent = intent;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeStrongBinder(this.binder);
        ParcelHelpers.writeParcelable(parcel, this.intent);
    }
}
