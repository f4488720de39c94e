/*
 * Binder interface that receives the LocationSettingsResult of a checkLocationSettings request.
 */
package app.location.internal;

import android.os.IInterface;

import com.google.android.gms.location.LocationSettingsResult;

public interface SettingsCallbacks extends IInterface {
   void onLocationSettingsResult(LocationSettingsResult result);
}
