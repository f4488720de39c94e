/*
 * Forwards each device orientation update to its current ListenerHolder, wrapped in a new
 * OrientationNotifier. Access to the holder is synchronized on this object: setHolder clears and
 * replaces it, release clears it, and zzd reads it under the lock but notifies after leaving it.
 */
package app.location.internal;

import com.google.android.gms.location.DeviceOrientation;
import com.google.android.gms.location.zzs;

import com.google.android.gms.common.api.internal.ListenerHolder;

public final class DeviceOrientationHolder extends zzs {
    public ListenerHolder holder;

    public DeviceOrientationHolder(ListenerHolder listenerHolder) {
        this.holder = listenerHolder;
    }

    public final synchronized void setHolder(ListenerHolder listenerHolder) {
        ListenerHolder current = this.holder;
        // Passing the holder already held does nothing, so it is not cleared.
        if (current != listenerHolder) {
            current.clear();
            this.holder = listenerHolder;
        }
    }

    @Override
    public final void zzd(DeviceOrientation deviceOrientation) {
        ListenerHolder current;
        synchronized(this) {
            current = this.holder;
        }
        current.notifyListener(new OrientationNotifier(this, deviceOrientation));
    }

    public final synchronized void release() {
        this.holder.clear();
    }
}
