/*
 * Binder interface that receives a Status and a Location in a single call.
 */
package app.location.internal;

import android.location.Location;
import android.os.IInterface;

import com.google.android.gms.common.api.Status;

public interface LocationStatusCallback extends IInterface {
   void onLocationStatus(Status status, Location location);
}
