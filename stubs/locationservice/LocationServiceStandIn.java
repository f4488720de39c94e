// Stand-in for the device's location service (Google Play services' location manager), which is not
// on these machines. It answers the transactions that app/location's LocationManagerProxy writes,
// from the device's location as Android's LocationManager reports it (GPS provider) and its
// orientation as the rotation-vector sensor reports it, and calls back through the Binders it is
// sent. It runs in the caller's process, as under Robolectric, so the listener Binders it is sent
// are the caller's own objects. Geofences are kept, not monitored; activity updates are recorded,
// not detected.
package locationservice;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.IStatusCallback;
import com.google.android.gms.common.internal.ICancelToken;
import com.google.android.gms.location.CurrentLocationRequest;
import com.google.android.gms.location.DeviceOrientation;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LastLocationRequest;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStates;
import com.google.android.gms.location.zzad;
import com.google.android.gms.location.zzt;
import com.google.android.gms.location.zzw;
import com.google.android.gms.location.zzz;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.location.internal.DataCallback;
import app.location.internal.FusedLocationCallbackProxy;
import app.location.internal.GeofencingRequestCallback;
import app.location.internal.LocationReceiver;
import app.location.internal.LocationServiceClient;
import app.location.internal.ParcelHelpers;
import app.location.internal.StatusResult;

public class LocationServiceStandIn extends Service implements LocationListener, SensorEventListener {
    private static final String STATUS_CALLBACK = "com.google.android.gms.location.internal.ILocationStatusCallback";
    private static final String AVAILABILITY_CALLBACK = "com.google.android.gms.location.internal.ILocationAvailabilityStatusCallback";
    private static final String SETTINGS_CALLBACKS = "com.google.android.gms.location.internal.ISettingsCallbacks";

    private final Map<IBinder, IInterface> listeners = new LinkedHashMap<>();
    private final Map<IBinder, Integer> updatesLeft = new LinkedHashMap<>();
    private final Set<IBinder> currentRequests = new LinkedHashSet<>();
    private final Set<PendingIntent> intents = new LinkedHashSet<>();
    private final Set<PendingIntent> activityIntents = new LinkedHashSet<>();
    private final Set<String> geofences = new LinkedHashSet<>();
    private LocationManager locations;
    private SensorManager sensors;

    private final Binder binder = new Binder() {
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code > LAST_CALL_TRANSACTION) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(LocationServiceClient.ACTION);
            reply.writeNoException();
            return answer(code, data, reply);
        }
    };

    @Override
    public void onCreate() {
        this.locations = getSystemService(LocationManager.class);
        this.locations.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0f, this, Looper.getMainLooper());
        this.sensors = getSystemService(SensorManager.class);
        Sensor rotation = this.sensors.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        if (rotation != null) {
            this.sensors.registerListener(this, rotation, SensorManager.SENSOR_DELAY_UI);
        }
    }

    @Override
    public void onDestroy() {
        this.locations.removeUpdates(this);
        this.sensors.unregisterListener(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return this.binder;
    }

    private boolean answer(int code, Parcel data, Parcel reply) throws RemoteException {
        switch (code) {
            case 5: // requestActivityUpdates
                data.readLong();
                data.readInt();
                this.activityIntents.add(read(data, PendingIntent.CREATOR));
                return true;
            case 6: { // removeIntentUpdates
                PendingIntent intent = read(data, PendingIntent.CREATOR);
                this.intents.remove(intent);
                this.activityIntents.remove(intent);
                return true;
            }
            case 7: // getLastLocation
                ParcelHelpers.writeParcelable(reply, last());
                return true;
            case 34: // getLocationAvailability
                data.readString();
                ParcelHelpers.writeParcelable(reply, availability());
                return true;
            case 63: { // checkLocationSettings
                // The request is read and dropped, so the answer never depends on what it asks
                // for: success needs only GPS or network on, while Play services checks the
                // settings that the request's location requests need.
                read(data, LocationSettingsRequest.CREATOR);
                IBinder callback = data.readStrongBinder();
                boolean gps = this.locations.isProviderEnabled(LocationManager.GPS_PROVIDER);
                boolean network = this.locations.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                List<String> present = this.locations.getAllProviders();
                LocationSettingsStates states = new LocationSettingsStates(gps, network, false,
                    present.contains(LocationManager.GPS_PROVIDER), present.contains(LocationManager.NETWORK_PROVIDER), false);
                Status status = gps || network ? Status.RESULT_SUCCESS : new Status(CommonStatusCodes.RESOLUTION_REQUIRED);
                callBack(callback, SETTINGS_CALLBACKS, new LocationSettingsResult(status, states));
                return true;
            }
            case 73: { // removeLocationUpdates(PendingIntent)
                this.intents.remove(read(data, PendingIntent.CREATOR));
                IStatusCallback.Stub.asInterface(data.readStrongBinder()).onResult(Status.RESULT_SUCCESS);
                return true;
            }
            case 75: { // add or remove a listener Binder
                DataCallback request = read(data, DataCallback.CREATOR);
                FusedLocationCallbackProxy callback = new FusedLocationCallbackProxy(request.callback);
                if (request.operation == DataCallback.ADD) {
                    IInterface listener = request.listener.queryLocalInterface(request.listener.getInterfaceDescriptor());
                    this.listeners.put(request.listener, listener);
                    if (request.request.request != null) {
                        // Only maxUpdates is taken from the request; interval and priority are not
                        // applied, so each GPS fix counts as one update, where Play services paces
                        // updates by the requested interval.
                        this.updatesLeft.put(request.listener, request.request.request.getMaxUpdates());
                    }
                    if (listener instanceof zzw) {
                        ((zzw) listener).zze(availability());
                    }
                    callback.onResult(new StatusResult(Status.RESULT_SUCCESS));
                } else {
                    this.listeners.remove(request.listener);
                    this.updatesLeft.remove(request.listener);
                    callback.onResult(new StatusResult(Status.RESULT_SUCCESS));
                    callback.onRelease();
                }
                return true;
            }
            case 82: { // getLastLocationWithRequest
                // The LastLocationRequest is dropped, so limits such as the maximum age of the fix
                // are not applied; Play services leaves out a fix older than that age.
                read(data, LastLocationRequest.CREATOR);
                callBack(data.readStrongBinder(), STATUS_CALLBACK, Status.RESULT_SUCCESS, last());
                return true;
            }
            case 87: { // getCurrentLocationWithStatus: the next location, until cancelled
                // The request, and with it its duration, is dropped: the callback waits for the
                // next GPS fix until cancelled, where Play services answers null once the duration
                // runs out without a fix.
                read(data, CurrentLocationRequest.CREATOR);
                IBinder callback = data.readStrongBinder();
                this.currentRequests.add(callback);
                reply.writeStrongBinder(new ICancelToken.Stub() {
                    @Override
                    public void cancel() {
                        currentRequests.remove(callback);
                    }
                });
                return true;
            }
            case 88: { // requestLocationUpdates to a PendingIntent
                LocationReceiver receiver = read(data, LocationReceiver.CREATOR);
                // The LocationRequest is dropped, so interval, priority and maxUpdates are not
                // applied: the intent gets every GPS fix until removed, whereas Play services
                // delivers at the requested rate and stops after maxUpdates.
                read(data, LocationRequest.CREATOR);
                this.intents.add(receiver.intent);
                IStatusCallback.Stub.asInterface(data.readStrongBinder()).onResult(Status.RESULT_SUCCESS);
                return true;
            }
            case 91: { // the device's location availability, to the receiver's callback
                read(data, zzad.CREATOR);
                LocationReceiver receiver = read(data, LocationReceiver.CREATOR);
                callBack(receiver.binder, AVAILABILITY_CALLBACK, Status.RESULT_SUCCESS, availability());
                return true;
            }
            case 97: { // addGeofences
                GeofencingRequest request = read(data, GeofencingRequest.CREATOR);
                read(data, PendingIntent.CREATOR);
                IStatusCallback callback = IStatusCallback.Stub.asInterface(data.readStrongBinder());
                if (!this.locations.isLocationEnabled()) {
                    callback.onResult(new Status(GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE));
                    return true;
                }
                for (Geofence geofence : request.getGeofences()) {
                    this.geofences.add(geofence.getRequestId());
                }
                callback.onResult(Status.RESULT_SUCCESS);
                return true;
            }
            case 98: { // removeGeofences
                GeofencingRequestCallback request = read(data, GeofencingRequestCallback.CREATOR);
                this.geofences.removeAll(Arrays.asList(request.requestIds));
                IStatusCallback.Stub.asInterface(data.readStrongBinder()).onResult(Status.RESULT_SUCCESS);
                return true;
            }
            default:
                return false;
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        for (IBinder callback : new ArrayList<>(this.currentRequests)) {
            this.currentRequests.remove(callback);
            callBack(callback, STATUS_CALLBACK, Status.RESULT_SUCCESS, location);
        }
        for (Map.Entry<IBinder, Integer> left : new ArrayList<>(this.updatesLeft.entrySet())) {
            IInterface listener = this.listeners.get(left.getKey());
            boolean last = left.getValue() == 1;
            // a request that has had its maxUpdates ends here, and its listener is told so
            if (last) {
                this.updatesLeft.remove(left.getKey());
                this.listeners.remove(left.getKey());
            } else {
                left.setValue(left.getValue() - 1);
            }
            try {
                if (listener instanceof zzw) {
                    ((zzw) listener).zzd(LocationResult.create(Collections.singletonList(location)));
                    if (last) {
                        ((zzw) listener).zzf();
                    }
                } else if (listener instanceof zzz) {
                    ((zzz) listener).zzd(location);
                    if (last) {
                        ((zzz) listener).zze();
                    }
                }
            } catch (RemoteException e) {
                throw new IllegalStateException(e);
            }
        }
        for (PendingIntent intent : this.intents) {
            try {
                intent.send(this, 0, new Intent().putExtra(LocationManager.KEY_LOCATION_CHANGED, location)
                    .putExtra("com.google.android.gms.location.EXTRA_LOCATION_RESULT", LocationResult.create(Collections.singletonList(location))));
            } catch (PendingIntent.CanceledException e) {
                // the receiver has gone
            }
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float[] quaternion = new float[4];
        SensorManager.getQuaternionFromVector(quaternion, event.values);
        float[] matrix = new float[9];
        SensorManager.getRotationMatrixFromVector(matrix, event.values);
        float azimuth = SensorManager.getOrientation(matrix, new float[3])[0];
        float heading = (float) ((Math.toDegrees(azimuth) + 360.0) % 360.0);
        float error = event.values.length > 4 ? (float) Math.min(180.0, Math.toDegrees(event.values[4])) : 180f;
        DeviceOrientation orientation = new DeviceOrientation.Builder(
            new float[] {quaternion[1], quaternion[2], quaternion[3], quaternion[0]}, heading, error, event.timestamp).build();
        for (IInterface listener : new ArrayList<>(this.listeners.values())) {
            if (listener instanceof zzt) {
                try {
                    ((zzt) listener).zzd(orientation);
                } catch (RemoteException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    private Location last() {
        return this.locations.getLastKnownLocation(LocationManager.GPS_PROVIDER);
    }

    /**
     * The served LocationAvailability has no public constructor: its two constants are used, zza
     * available and zzb not. A location is available while the device's location is on and a
     * location is known.
     */
    private LocationAvailability availability() {
        return this.locations.isLocationEnabled() && last() != null ? LocationAvailability.zza : LocationAvailability.zzb;
    }

    @SuppressWarnings("unchecked")
    private static <T> T read(Parcel data, Parcelable.Creator<?> creator) {
        return (T) ParcelHelpers.readParcelable(data, creator);
    }

    private static void callBack(IBinder callback, String descriptor, Parcelable... values) {
        Parcel data = Parcel.obtain();
        try {
            data.writeInterfaceToken(descriptor);
            for (Parcelable value : values) {
                ParcelHelpers.writeParcelable(data, value);
            }
            callback.transact(1, data, null, IBinder.FLAG_ONEWAY);
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        } finally {
            data.recycle();
        }
    }
}
