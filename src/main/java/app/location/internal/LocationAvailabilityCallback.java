/*
 * Binder interface that receives a location-availability value together with the Status of the
 * request.
 */
package app.location.internal;

import android.os.IInterface;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationAvailability;

public interface LocationAvailabilityCallback extends IInterface {
   void onLocationAvailability(Status status, LocationAvailability locationAvailability);
}
