/*
 * Binder callback that reports geofence removal outcomes: a status code plus either id strings or
 * a PendingIntent.
 */
package app.location.internal;

import android.app.PendingIntent;
import android.os.IInterface;

public interface GeofencerCallback extends IInterface {
    void onRemoveByIds(int statusCode, String[] ids);

    void onRemoveByRequestIds(int statusCode, String[] ids);

    void onRemoveByIntent(int statusCode, PendingIntent pendingIntent);
}
