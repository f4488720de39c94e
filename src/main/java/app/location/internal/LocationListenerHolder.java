package app.location.internal;

import android.os.IInterface;
import android.os.Looper;

import com.google.android.gms.common.api.internal.ListenerHolder;
import com.google.android.gms.common.api.internal.ListenerHolders;
import com.google.android.gms.location.LocationCallback;

/**
 * A LocationCallback or LocationListener as the client registers it: the ListenerHolder that calls
 * it on its looper, and the Binder through which the service reaches it.
 */
public final class LocationListenerHolder implements ListenerHolderOwner {
    public final IInterface binder;
    private ListenerHolder holder;

    public LocationListenerHolder(Object listener, Looper looper) {
        boolean callback = listener instanceof LocationCallback;
        ListenerHolder listenerHolder = ListenerHolders.createListenerHolder(listener, looper, callback ? "LocationCallback" : "LocationListener");
        this.binder = callback
            ? new LocationCallbackStub(this).register(listenerHolder)
            : new LocationListenerStub(this).register(listenerHolder);
    }

    @Override
    public ListenerHolder getListener() {
        return this.holder;
    }

    @Override
    public void releaseListener() {
        this.holder.clear();
    }

    @Override
    public void setListener(ListenerHolder holder) {
        this.holder = holder;
    }
}
