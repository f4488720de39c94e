/*
 * Receiving-side binder stub that unmarshals availability callbacks and hands them to the
 * subclass's onLocationAvailability.
 */
package app.location.internal;

import android.os.Parcel;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationAvailability;

public abstract class LocationAvailabilityCallbackStub extends BinderStub implements LocationAvailabilityCallback {
   public LocationAvailabilityCallbackStub() {
      super("com.google.android.gms.location.internal.ILocationAvailabilityStatusCallback");
   }

   @Override
   public final boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags) {
      // Only transaction code 1 is handled; any other code returns false and is left unhandled
      // here.
      if (code == 1) {
         Status status = (Status)ParcelHelpers.readParcelable(data, Status.CREATOR);
         LocationAvailability availability = (LocationAvailability)ParcelHelpers.readParcelable(data, LocationAvailability.CREATOR);
         // The two parcelables are read in wire order, Status first. The parcel is then checked
         // for leftover data before the callback runs.
         ParcelHelpers.enforceNoData(data);
         this.onLocationAvailability(status, availability);
         return true;
      } else {
         return false;
      }
   }
}
