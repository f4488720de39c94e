/*
 * Binder stub that decodes settings-check replies, reading one LocationSettingsResult from
 * transaction code 1 and passing it to onLocationSettingsResult.
 */
package app.location.internal;

import android.os.Parcel;

import com.google.android.gms.location.LocationSettingsResult;

public abstract class SettingsCallbacksStub extends BinderStub implements SettingsCallbacks {
   public SettingsCallbacksStub() {
      super("com.google.android.gms.location.internal.ISettingsCallbacks");
   }

   @Override
   public final boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags) {
      if (code == 1) {
         LocationSettingsResult result = (LocationSettingsResult)ParcelHelpers.readParcelable(data, LocationSettingsResult.CREATOR);
         // Reading stops after the single parcelable, and any leftover data is checked before the
         // callback runs.
         ParcelHelpers.enforceNoData(data);
         this.onLocationSettingsResult(result);
         return true;
      } else {
         // Other transaction codes return false.
         return false;
      }
   }
}
