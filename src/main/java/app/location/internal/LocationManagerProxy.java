/*
 * Client-side proxy for the location manager service. Each method writes its arguments into a
 * parcel from newParcel in a fixed order and sends it under a numeric transaction code. Four
 * methods wait for a reply, read one value from it and recycle it: getLastLocation,
 * getLocationAvailability and the two getCurrentLocation variants. All the others go through
 * transactOneway and read no reply, so any outcome can reach the caller only through a callback
 * object written into the parcel. The service reads fields by position, so write order and codes
 * must stay in step with it.
 */
package app.location.internal;

import android.app.PendingIntent;
import android.location.Location;
import android.os.IBinder;
import android.os.Parcel;

import com.google.android.gms.location.ActivityTransitionRequest;
import com.google.android.gms.location.CurrentLocationRequest;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LastLocationRequest;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.SleepSegmentRequest;
import com.google.android.gms.location.zzad;
import com.google.android.gms.location.zzb;

import com.google.android.gms.common.api.internal.IStatusCallback;
import com.google.android.gms.common.internal.ICancelToken;

public final class LocationManagerProxy extends ProxyBase implements LocationService {
    public LocationManagerProxy(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.location.internal.IGoogleLocationManagerService");
    }

    @Override
    public final Location getLastLocation() {
        // An empty argument parcel goes out under code 7, and the Location is read from the reply
        // before the reply is recycled.
        Parcel reply = this.transactAndReadException(7, this.newParcel());
        Location location = (Location) ParcelHelpers.readParcelable(reply, Location.CREATOR);
        reply.recycle();
        return location;
    }

    @Override
    public final LocationAvailability getLocationAvailability(String attributionTag) {
        Parcel data = this.newParcel();
        // The attribution tag is the only argument; Parcel.writeString also accepts null.
        data.writeString(attributionTag);
        Parcel reply = this.transactAndReadException(34, data);

        LocationAvailability locationAvailability = (LocationAvailability) ParcelHelpers.readParcelable(
                reply,
                LocationAvailability.CREATOR
        );

        // Recycling must come after the read, because a recycled parcel may be handed out again.
        reply.recycle();
        return locationAvailability;
    }

    @Override
    public final void reportLocation(Location location) {
        Parcel parcel = this.newParcel();
        ParcelHelpers.writeParcelable(parcel, location);
        // No callback is passed, so the caller gets no confirmation of the report.
        this.transactOneway(13, parcel);
    }

    @Override
    public final void setLocationEnabled(boolean enabled) {
        Parcel parcel = this.newParcel();
        // Booleans travel as ints, 1 for true and 0 for false.
        parcel.writeInt(enabled ? 1 : 0);
        this.transactOneway(12, parcel);
    }

    @Override
    public final void removeIntentUpdates(PendingIntent intent) {
        Parcel parcel = this.newParcel();
        ParcelHelpers.writeParcelable(parcel, intent);
        this.transactOneway(6, parcel);
    }

    @Override
    public final void requestLocationUpdates(LocationReceiver locationCallback, LocationRequest locationRequest, IStatusCallback statusCallback) {
        Parcel parcel = this.newParcel();
        // The order is location callback, request, then status callback. The first two are written
        // as parcelables, while the status callback is written as a strong binder interface.
        ParcelHelpers.writeParcelable(parcel, locationCallback);
        ParcelHelpers.writeParcelable(parcel, locationRequest);
        ParcelHelpers.writeStrongInterface(parcel, statusCallback);
        this.transactOneway(88, parcel);
    }

    @Override
    public final void registerDataCallback(FusedLocationCallback fusedLocationCallback) {
        Parcel parcel = newParcel();
        // The only argument is the callback, written as a binder interface under code 67.
        ParcelHelpers.writeStrongInterface(parcel, fusedLocationCallback);
        transactOneway(67, parcel);
    }

    @Override
    public final void addGeofencesWithStatus(GeofencingRequestCallback geofencingRequestCallback, GeofencerCallback geofencerCallback) {
        Parcel parcel = newParcel();
        // A parcelable request-and-callback object is paired here with a GeofencerCallback binder,
        // under code 74.
        ParcelHelpers.writeParcelable(parcel, geofencingRequestCallback);
        ParcelHelpers.writeStrongInterface(parcel, geofencerCallback);
        transactOneway(74, parcel);
    }

    @Override
    public final void removeLocationUpdates(PendingIntent intent, IStatusCallback statusCallback) {
        Parcel parcel = newParcel();
        // The intent comes first and the status callback second, under code 73. This differs from
        // removeIntentUpdates, which sends the intent alone under code 6.
        ParcelHelpers.writeParcelable(parcel, intent);
        ParcelHelpers.writeStrongInterface(parcel, statusCallback);
        transactOneway(73, parcel);
    }

    @Override
    public final void flushLocations(LocationReceiver locationCallback, IStatusCallback statusCallback) {
        Parcel parcel = newParcel();
        // This uses the same layout as requestLocationUpdates without the request: the parcelable
        // callback, then the status callback, under code 89.
        ParcelHelpers.writeParcelable(parcel, locationCallback);
        ParcelHelpers.writeStrongInterface(parcel, statusCallback);
        transactOneway(89, parcel);
    }

    @Override
    public final void updateListener(DataCallback update) {
        Parcel parcel = newParcel();
        // A DataCallback is sent as a parcelable under code 75, with no status callback.
        ParcelHelpers.writeParcelable(parcel, update);
        transactOneway(75, parcel);
    }

    @Override
    public final void setMockMode(boolean enabled, IStatusCallback statusCallback) {
        Parcel parcel = newParcel();
        // Same 1-or-0 boolean encoding as setLocationEnabled, here followed by a status callback,
        // under code 84.
        parcel.writeInt(enabled ? 1 : 0);
        ParcelHelpers.writeStrongInterface(parcel, statusCallback);
        transactOneway(84, parcel);
    }

    @Override
    public final void addGeofences(GeofencingRequest geofencingRequest, PendingIntent pendingIntent, IStatusCallback statusCallback) {
        Parcel data = this.newParcel();
        // Request, then intent, then status callback, under code 97.
        ParcelHelpers.writeParcelable(data, geofencingRequest);
        ParcelHelpers.writeParcelable(data, pendingIntent);
        ParcelHelpers.writeStrongInterface(data, statusCallback);
        transactOneway(97, data);
    }

    @Override
    public final void requestActivityUpdates(long detectionIntervalMillis, boolean invert, PendingIntent pendingIntent) {
        Parcel parcel = newParcel();
        // The interval goes first as a long, followed by an int and then the intent.
        parcel.writeLong(detectionIntervalMillis);
        // The boolean sits between the interval and the intent, encoded as 1 or 0.
        parcel.writeInt(invert ? 1 : 0);
        ParcelHelpers.writeParcelable(parcel, pendingIntent);
        transactOneway(5, parcel);
    }

    @Override
    public final void addGeofencesWithCallback(GeofencingRequest geofencingRequest, PendingIntent pendingIntent, GeofencerCallback geofencerCallback) {
        Parcel parcel = newParcel();
        // Same layout as addGeofences, except that the last binder is a GeofencerCallback and the
        // code is 57.
        ParcelHelpers.writeParcelable(parcel, geofencingRequest);
        ParcelHelpers.writeParcelable(parcel, pendingIntent);
        ParcelHelpers.writeStrongInterface(parcel, geofencerCallback);
        transactOneway(57, parcel);
    }

    @Override
    public final void requestActivityTransitionUpdates(ActivityTransitionRequest request, PendingIntent pendingIntent, IStatusCallback statusCallback) {
        Parcel data = this.newParcel();
        // Request, then intent, then status callback, under code 72.
        ParcelHelpers.writeParcelable(data, request);
        ParcelHelpers.writeParcelable(data, pendingIntent);
        ParcelHelpers.writeStrongInterface(data, statusCallback);
        transactOneway(72, data);
    }

    @Override
    public final void removeActivityTransitionUpdates(zzb transitionRemoval, PendingIntent pendingIntent, IStatusCallback statusCallback) {
        Parcel parcel = newParcel();
        // The zzb argument goes first as a parcelable, followed by the intent and the status
        // callback, under code 70.
        ParcelHelpers.writeParcelable(parcel, transitionRemoval);
        ParcelHelpers.writeParcelable(parcel, pendingIntent);
        ParcelHelpers.writeStrongInterface(parcel, statusCallback);
        transactOneway(70, parcel);
    }

    @Override
    public final void removeActivityUpdates(PendingIntent pendingIntent, IStatusCallback statusCallback) {
        Parcel parcel = newParcel();
        // Intent, then status callback, under code 69.
        ParcelHelpers.writeParcelable(parcel, pendingIntent);
        ParcelHelpers.writeStrongInterface(parcel, statusCallback);
        transactOneway(69, parcel);
    }

    @Override
    public final void removeGeofences(GeofencingRequestCallback geofencingRequestCallback, IStatusCallback statusCallback) {
        Parcel parcel = newParcel();
        // Mirrors addGeofencesWithStatus, but the reply binder is a status callback and the code
        // is 98.
        ParcelHelpers.writeParcelable(parcel, geofencingRequestCallback);
        ParcelHelpers.writeStrongInterface(parcel, statusCallback);
        transactOneway(98, parcel);
    }

    @Override
    public final void setMockLocation(Location location, IStatusCallback statusCallback) {
        Parcel parcel = newParcel();
        // Location, then status callback, under code 85; the mock-mode switch itself is set
        // separately by setMockMode.
        ParcelHelpers.writeParcelable(parcel, location);
        ParcelHelpers.writeStrongInterface(parcel, statusCallback);
        transactOneway(85, parcel);
    }

    @Override
    public final void checkLocationSettings(LocationSettingsRequest locationSettingsRequest, SettingsCallbacks settingsCallbacks, String attributionTag) {
        Parcel data = this.newParcel();
        ParcelHelpers.writeParcelable(data, locationSettingsRequest);
        ParcelHelpers.writeStrongInterface(data, settingsCallbacks);
        // The attribution tag is written last, after the request and the settings callback binder.
        data.writeString(attributionTag);
        this.transactOneway(63, data);
    }

    @Override
    public final void getLastLocationWithRequest(LastLocationRequest lastLocationRequest, LocationStatusCallback locationStatusCallback) {
        Parcel parcel = newParcel();
        // Request, then a LocationStatusCallback binder, under code 82.
        ParcelHelpers.writeParcelable(parcel, lastLocationRequest);
        ParcelHelpers.writeStrongInterface(parcel, locationStatusCallback);
        transactOneway(82, parcel);
    }

    @Override
    public final void registerLocationSettingsListener(LocationSettingsCallback locationSettingsCallback) {
        Parcel data = this.newParcel();
        // The only argument is a parcelable listener, under code 59.
        ParcelHelpers.writeParcelable(data, locationSettingsCallback);
        this.transactOneway(59, data);
    }

    @Override
    public final void getLocationAvailabilityAsync(zzad request, LocationReceiver locationCallback) {
        Parcel parcel = newParcel();
        // Both the request and the callback are written as parcelables here, not binder
        // interfaces, under code 91.
        ParcelHelpers.writeParcelable(parcel, request);
        ParcelHelpers.writeParcelable(parcel, locationCallback);
        transactOneway(91, parcel);
    }

    @Override
    public final void getLastLocationAsync(LastLocationRequest lastLocationRequest, LocationReceiver locationCallback) {
        Parcel parcel = newParcel();
        // Same layout as getLocationAvailabilityAsync, with a LastLocationRequest and code 90.
        ParcelHelpers.writeParcelable(parcel, lastLocationRequest);
        ParcelHelpers.writeParcelable(parcel, locationCallback);
        transactOneway(90, parcel);
    }

    @Override
    public final void requestSleepSegmentUpdates(PendingIntent pendingIntent, SleepSegmentRequest sleepSegmentRequest, IStatusCallback statusCallback) {
        Parcel parcel = newParcel();
        // Unlike the activity calls, the PendingIntent is written before the request here.
        ParcelHelpers.writeParcelable(parcel, pendingIntent);
        ParcelHelpers.writeParcelable(parcel, sleepSegmentRequest);
        ParcelHelpers.writeStrongInterface(parcel, statusCallback);
        transactOneway(79, parcel);
    }

    @Override
    public final ICancelToken getCurrentLocationWithStatus(CurrentLocationRequest currentLocationRequest, LocationStatusCallback locationStatusCallback) {
        Parcel parcel = newParcel();
        ParcelHelpers.writeParcelable(parcel, currentLocationRequest);
        ParcelHelpers.writeStrongInterface(parcel, locationStatusCallback);
        // This call waits for a reply that holds one binder. ICancelToken.Stub.asInterface wraps
        // it and returns null if the binder is null.
        Parcel reply = this.transactAndReadException(87, parcel);
        ICancelToken token = ICancelToken.Stub.asInterface(reply.readStrongBinder());
        reply.recycle();
        return token;
    }

    @Override
    public final ICancelToken getCurrentLocationAsync(CurrentLocationRequest currentLocationRequest, LocationReceiver locationCallback) {
        Parcel parcel = newParcel();
        ParcelHelpers.writeParcelable(parcel, currentLocationRequest);
        ParcelHelpers.writeParcelable(parcel, locationCallback);
        // Same reply handling as getCurrentLocationWithStatus, but the callback is written as a
        // parcelable and the code is 92.
        Parcel reply = this.transactAndReadException(92, parcel);
        ICancelToken token = ICancelToken.Stub.asInterface(reply.readStrongBinder());
        reply.recycle();
        return token;
    }

    @Override
    public final void unregisterCallback(BooleanStatusCallback booleanStatusCallback) {
        Parcel data = this.newParcel();
        // The only argument is the BooleanStatusCallback binder, under code 95.
        ParcelHelpers.writeStrongInterface(data, booleanStatusCallback);
        this.transactOneway(95, data);
    }
}
