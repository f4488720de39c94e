/*
 * Binder-side location listener that turns each delivered Location, and the removal signal, into a
 * notifier posted through the ListenerHolder kept by its ListenerHolderOwner. register supplies
 * that holder and returns this; release clears its listener.
 */
package app.location.internal;

import android.location.Location;

import com.google.android.gms.common.api.internal.ListenerHolder;
import com.google.android.gms.location.zzy;

public final class LocationListenerStub extends zzy {
   public final ListenerHolderOwner holder;

   public LocationListenerStub(ListenerHolderOwner holder) {
      this.holder = holder;
   }

   public final LocationListenerStub register(ListenerHolder listenerHolder) {
      this.holder.setListener(listenerHolder);
      return this;
   }

   public final ListenerHolderOwner getHolder() {
      return this.holder;
   }

   @Override
   public final void zzd(Location location) {
      this.holder.getListener().notifyListener(new LocationNotifier(this, location));
   }

   public final void release() {
      this.holder.getListener().clear();
   }

   @Override
   public final void zze() {
      // Removal goes through the listener too, so LocationRemovalNotifier can release the owner's
      // holder when it runs.
      this.holder.getListener().notifyListener(new LocationRemovalNotifier(this));
   }
}
