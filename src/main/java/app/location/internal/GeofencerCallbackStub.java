package app.location.internal;

import android.app.PendingIntent;
import android.os.Parcel;

/**
 * Code 1 goes to onRemoveByIds, 2 to onRemoveByRequestIds and 3 to onRemoveByIntent. Any other
 * code returns false.
 */
public abstract class GeofencerCallbackStub extends BinderStub implements GeofencerCallback {
    public GeofencerCallbackStub() {
        super("com.google.android.gms.location.internal.IGeofencerCallbacks");
    }

    @Override
    public final boolean dispatchTransaction(int i, Parcel parcel, Parcel parcel2, int i2) {
        if (i != 1) {
            if (i != 2) {
                if (i != 3) {
                    return false;
                }
                // Every payload starts with an int, read before the ids or intent, so the sender
                // must write it first.
                int readInt = parcel.readInt();
                PendingIntent pendingIntent = (PendingIntent) ParcelHelpers.readParcelable(parcel, PendingIntent.CREATOR);
                ParcelHelpers.enforceNoData(parcel);
                onRemoveByIntent(readInt, pendingIntent);
            } else {
                int readInt2 = parcel.readInt();
                // createStringArray returns null when a null array was written. Handlers must
                // accept a null id list.
                String[] createStringArray = parcel.createStringArray();
                ParcelHelpers.enforceNoData(parcel);
                onRemoveByRequestIds(readInt2, createStringArray);
            }
        } else {
            int readInt3 = parcel.readInt();
            String[] createStringArray2 = parcel.createStringArray();
            ParcelHelpers.enforceNoData(parcel);
            onRemoveByIds(readInt3, createStringArray2);
        }
        return true;
    }
}
