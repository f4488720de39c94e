/*
 * Binder-side location callback that forwards each event to the ListenerHolder kept by a
 * ListenerHolderOwner. Location results, availability changes and the removal signal each become a
 * notifier posted through holder.getListener(). register sets that listener and returns this, and
 * release clears it.
 */
package app.location.internal;

import com.google.android.gms.common.api.internal.ListenerHolder;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.zzv;

public final class LocationCallbackStub extends zzv {
   public final ListenerHolderOwner holder;

   public LocationCallbackStub(ListenerHolderOwner holder) {
      this.holder = holder;
   }

   public final ListenerHolderOwner getHolder() {
      return this.holder;
   }

   /**
    * Returns this so that registration can be chained onto construction.
    */
   public final LocationCallbackStub register(ListenerHolder listenerHolder) {
      this.holder.setListener(listenerHolder);
      return this;
   }

   public final void release() {
      // Clears the ListenerHolder's listener; the owner keeps its reference to the holder.
      this.holder.getListener().clear();
   }

   @Override
   public final void zzd(LocationResult result) {
      this.holder.getListener().notifyListener(new LocationResultNotifier(this, result));
   }

   @Override
   public final void zze(LocationAvailability availability) {
      this.holder.getListener().notifyListener(new AvailabilityNotifier(this, availability));
   }

   @Override
   public final void zzf() {
      // Removal travels through the same listener as the data events, so its notifier runs in the
      // holder's delivery path.
      this.holder.getListener().notifyListener(new LocationCallbackRemover(this));
   }
}
