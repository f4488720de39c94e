/*
 * Decodes incoming geofencer callback transactions and routes each one by code: 1 to
 * onRemoveByIds, 2 to onRemoveByRequestIds, 3 to onRemoveByIntent. Every payload starts with an
 * int status code.
 */
package app.location.internal;

import android.app.PendingIntent;
import android.os.Parcel;

public abstract class GeofencerCallbackStub extends BinderStub implements GeofencerCallback {
    public GeofencerCallbackStub() {
        super("com.google.android.gms.location.internal.IGeofencerCallbacks");
    }

    @Override
    public final boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags) {
        if (code != 1) {
            if (code != 2) {
                if (code != 3) {
                    // Codes other than 1, 2 and 3 return false, so the transaction is reported as
                    // not handled.
                    return false;
                }
                int statusCode = data.readInt();
                PendingIntent pendingIntent = (PendingIntent) ParcelHelpers.readParcelable(data, PendingIntent.CREATOR);
                ParcelHelpers.enforceNoData(data);
                onRemoveByIntent(statusCode, pendingIntent);
            } else {
                int statusCode = data.readInt();
                // Codes 1 and 2 share one layout, an int followed by a string array; only the
                // target method differs.
                String[] ids = data.createStringArray();
                ParcelHelpers.enforceNoData(data);
                onRemoveByRequestIds(statusCode, ids);
            }
        } else {
            int statusCode = data.readInt();
            String[] ids = data.createStringArray();
            ParcelHelpers.enforceNoData(data);
            onRemoveByIds(statusCode, ids);
        }
        return true;
    }
}
