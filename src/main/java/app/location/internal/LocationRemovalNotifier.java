/*
 * Notifier that, when run, releases the listener held by the holder of its owning
 * LocationListenerStub.
 */
package app.location.internal;

import com.google.android.gms.common.api.internal.ListenerHolder;
import com.google.android.gms.location.LocationListener;

public final class LocationRemovalNotifier implements ListenerHolder.Notifier {

   public final LocationListenerStub owner;

   public LocationRemovalNotifier(LocationListenerStub owner) {
      this.owner = owner;
   }

   @Override
   public final void notifyListener(Object listener) {
      LocationListener locationListener = (LocationListener)listener;
      // The release acts on the owner's holder, not on the listener passed in.
      this.owner.getHolder().releaseListener();
   }

   /**
    * The empty body releases nothing, so a failed notification leaves the holder as it was.
    */
   @Override
   public final void onNotifyListenerFailed() {
   }
}
