/*
 * Notifier that delivers one Location to a LocationListener when the ListenerHolder runs it.
 */
package app.location.internal;

import android.location.Location;

import com.google.android.gms.common.api.internal.ListenerHolder;
import com.google.android.gms.location.LocationListener;

public final class LocationNotifier implements ListenerHolder.Notifier {
   public final Location location;

   public LocationNotifier(LocationListenerStub owner, Location location) {
      this.location = location;
   }

   /**
    * The holder passes in its registered listener, which is cast here to LocationListener.
    */
   @Override
   public final void notifyListener(Object listener) {
      ((LocationListener)listener).onLocationChanged(this.location);
   }

   /**
    * If delivery fails, nothing happens and the location is dropped.
    */
   @Override
   public final void onNotifyListenerFailed() {
   }
}
