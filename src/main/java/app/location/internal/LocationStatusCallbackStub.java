/*
 * Binder stub that decodes LocationStatusCallback transactions. Code 1 carries a Status and then a
 * Location, which are read, checked for leftover data and passed to onLocationStatus.
 */
package app.location.internal;

import android.location.Location;
import android.os.Parcel;

import com.google.android.gms.common.api.Status;

public abstract class LocationStatusCallbackStub extends BinderStub implements LocationStatusCallback {
   public LocationStatusCallbackStub() {
      super("com.google.android.gms.location.internal.ILocationStatusCallback");
   }

   @Override
   public final boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags) {
      if (code == 1) {
         Status status = (Status)ParcelHelpers.readParcelable(data, Status.CREATOR);
         Location location = (Location)ParcelHelpers.readParcelable(data, Location.CREATOR);
         ParcelHelpers.enforceNoData(data);
         this.onLocationStatus(status, location);
         return true;
      } else {
         // Unknown codes return false and are left unhandled here.
         return false;
      }
   }
}
