package app.location.internal;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Location;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.IStatusCallback;
import com.google.android.gms.common.api.internal.ListenerHolder;
import com.google.android.gms.common.api.internal.RemoteCall;
import com.google.android.gms.common.internal.ICancelToken;
import com.google.android.gms.location.CurrentLocationRequest;
import com.google.android.gms.location.LastLocationRequest;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.zzad;
import com.google.android.gms.location.zzy;
import com.google.android.gms.location.zzz;
import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.HashMap;
import java.util.Map;

import com.google.android.gms.common.api.internal.TaskUtil;

/**
 * The client that the location operations run against. It binds to the device's location service
 * by the service's interface name, talks to it through LocationManagerProxy, and each answer of the
 * service settles the completion source of its call.
 */
public final class LocationServiceClient implements Api.AnyClient {
    public static final String ACTION = "com.google.android.gms.location.internal.IGoogleLocationManagerService";
    public static final String SERVICE_PACKAGE = "com.google.android.gms";

    private final Context context;
    private final Map<ListenerHolder.ListenerKey, DeviceOrientationHolder> orientationListeners = new HashMap<>();
    private LocationService service;
    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = new LocationManagerProxy(binder);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    public LocationServiceClient(Context context) {
        this.context = context;
    }

    /**
     * Binds to the service; calls run once it is connected.
     */
    public boolean connect() {
        return this.context.bindService(new Intent(ACTION).setPackage(SERVICE_PACKAGE), this.connection, Context.BIND_AUTO_CREATE);
    }

    public void disconnect() {
        this.context.unbindService(this.connection);
        this.service = null;
    }

    public LocationService getService() {
        return this.service;
    }

    /**
     * Runs a remote call against this client; the task completes with the service's answer.
     */
    public <T> Task<T> execute(RemoteCall call) {
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        try {
            call.accept(this, source);
        } catch (RemoteException e) {
            source.setException(e);
        }
        return source.getTask();
    }

    public void getLastLocation(LastLocationRequest request, TaskCompletionSource source) {
        this.service.getLastLocationWithRequest(request, locationCallback(source));
    }

    /**
     * Cancelling the token stops the request at the service and fails the task as cancelled.
     */
    public void getCurrentLocation(CurrentLocationRequest request, CancellationToken token, TaskCompletionSource source) {
        ICancelToken cancel = this.service.getCurrentLocationWithStatus(request, locationCallback(source));
        if (token != null) {
            token.onCanceledRequested(() -> {
                try {
                    cancel.cancel();
                } catch (RemoteException e) {
                    // the service is gone, and its request with it
                }
                source.trySetException(new ApiException(Status.RESULT_CANCELED));
            });
        }
    }

    public void requestLocationUpdates(LocationListenerHolder holder, LocationRequest request, TaskCompletionSource source) {
        send(DataCallback.ADD, request, holder.binder, new StatusForwarder(null, source));
    }

    /**
     * The service answers, then releases the listener.
     */
    public void removeLocationUpdates(LocationListenerHolder holder, LocationRequest request, TaskCompletionSource source) {
        send(DataCallback.REMOVE, request, holder.binder, new LocationCallbackForwarder(source, remover(holder.getListener())));
    }

    public void requestPendingIntentUpdates(PendingIntent intent, LocationRequest request, TaskCompletionSource source) {
        this.service.requestLocationUpdates(new LocationReceiver(null, intent), request, statusCallback(source));
    }

    /**
     * callback, where given, hears the service's status instead of source.
     */
    public void removePendingIntentUpdates(PendingIntent intent, TaskCompletionSource source, IStatusCallback callback) {
        this.service.removeLocationUpdates(intent, callback != null ? callback : statusCallback(source));
    }

    /**
     * Asks whether the device has a location; AvailabilityCallback settles source.
     */
    public void getLocationAvailability(zzad request, TaskCompletionSource source) {
        this.service.getLocationAvailabilityAsync(request, new LocationReceiver(new AvailabilityCallback(source).asBinder(), null));
    }

    public void removeIntentUpdates(PendingIntent intent) {
        this.service.removeIntentUpdates(intent);
    }

    /**
     * The holder's DeviceOrientationListener hears each orientation the service reports, until
     * removeOrientationUpdates is given the holder's key.
     */
    public void requestOrientationUpdates(ListenerHolder holder, TaskCompletionSource source) {
        DeviceOrientationHolder listener = new DeviceOrientationHolder(holder);
        this.orientationListeners.put(holder.getListenerKey(), listener);
        send(DataCallback.ADD, null, listener, new StatusForwarder(null, source));
    }

    /**
     * Takes the orientation listener registered under key off the service, which releases it.
     */
    public void removeOrientationUpdates(ListenerHolder.ListenerKey key, TaskCompletionSource source) {
        DeviceOrientationHolder listener = this.orientationListeners.remove(key);
        send(DataCallback.REMOVE, null, listener, new LocationCallbackForwarder(source, remover(listener.holder)));
    }

    private void send(int operation, LocationRequest request, IInterface listener, FusedLocationCallback callback) {
        this.service.updateListener(new DataCallback(operation, new DataRequest(request), listener.asBinder(), callback.asBinder()));
    }

    /**
     * What a LocationCallbackForwarder runs once the service releases a listener: holder lets it go.
     */
    private static zzz remover(ListenerHolder holder) {
        return new zzy() {
            @Override
            public void zzd(Location location) {
            }

            @Override
            public void zze() {
                holder.clear();
            }
        };
    }

    private static LocationStatusCallback locationCallback(TaskCompletionSource source) {
        return new LocationStatusCallbackStub() {
            @Override
            public void onLocationStatus(Status status, Location location) {
                TaskUtil.setResultOrApiException(status, location, source);
            }
        };
    }

    private static IStatusCallback statusCallback(TaskCompletionSource source) {
        return new IStatusCallback.Stub() {
            @Override
            public void onResult(Status status) {
                TaskUtil.setResultOrApiException(status, source);
            }
        };
    }
}
