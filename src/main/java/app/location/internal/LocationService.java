/*
 * Binder interface of the remote location service, listing the calls that LocationServiceClient
 * and the operations in this package send across. Requests pass either a PendingIntent for the
 * service to fire later or a callback interface whose stub receives results. Calls with an outcome
 * to report use an IStatusCallback. The getCurrentLocation variants return an ICancelToken, while
 * getLocationAvailability and getLastLocation return their values directly.
 */
package app.location.internal;

import android.app.PendingIntent;
import android.location.Location;
import android.os.IInterface;

import com.google.android.gms.common.api.internal.IStatusCallback;
import com.google.android.gms.common.internal.ICancelToken;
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

public interface LocationService extends IInterface {

   void removeLocationUpdates(PendingIntent intent, IStatusCallback result);

   void setLocationEnabled(boolean enabled);

   /**
    * Asynchronous: the result comes back on the LocationReceiver, not as a return value.
    */
   void getLastLocationAsync(LastLocationRequest request, LocationReceiver callback);

   /**
    * Returns a cancel token straight away, while the location itself arrives later on callback.
    */
   ICancelToken getCurrentLocationAsync(CurrentLocationRequest request, LocationReceiver callback);

   /**
    * Takes the same request as getCurrentLocationAsync but replies through LocationStatusCallback,
    * which pairs a Status with the Location.
    */
   ICancelToken getCurrentLocationWithStatus(CurrentLocationRequest request, LocationStatusCallback callback);

   void unregisterCallback(BooleanStatusCallback result);

   /**
    * The outcome comes back through SettingsCallbacks as a single LocationSettingsResult.
    */
   void checkLocationSettings(
      LocationSettingsRequest request, SettingsCallbacks result, String client);

   void addGeofences(
      GeofencingRequest request, PendingIntent intent, IStatusCallback result);

   void addGeofencesWithCallback(
      GeofencingRequest request, PendingIntent intent, GeofencerCallback callback);

   /**
    * Replies through LocationStatusCallback, so a Status comes with the Location.
    */
   void getLastLocationWithRequest(LastLocationRequest request, LocationStatusCallback callback);

   void addGeofencesWithStatus(
         GeofencingRequestCallback geofencingCallback, GeofencerCallback result);

   /**
    * detectionIntervalMillis and invert are passed as given; ActivityUpdatesOperation always sends a
    * non-negative detectionIntervalMillis and true for invert.
    */
   void requestActivityUpdates(long detectionIntervalMillis, boolean invert, PendingIntent intent);

   void removeActivityUpdates(PendingIntent intent, IStatusCallback result);

   void reportLocation(Location location);

   /**
    * Reports its outcome through IStatusCallback, as setMockLocation does.
    */
   void setMockMode(boolean enabled, IStatusCallback result);

   void registerDataCallback(FusedLocationCallback result);

   void requestActivityTransitionUpdates(
      ActivityTransitionRequest request, PendingIntent intent, IStatusCallback result);

   void removeActivityTransitionUpdates(zzb callback, PendingIntent intent, IStatusCallback listener);

   void requestSleepSegmentUpdates(PendingIntent intent, SleepSegmentRequest request, IStatusCallback result);

   void removeGeofences(GeofencingRequestCallback callback, IStatusCallback result);

   /**
    * Takes no status callback. RemoveActivityUpdatesOperation reaches this through
    * LocationServiceClient.removeIntentUpdates and sets its own success result.
    */
   void removeIntentUpdates(PendingIntent intent);

   void getLocationAvailabilityAsync(final zzad request, final LocationReceiver callback);

   void setMockLocation(Location location, IStatusCallback result);

   void requestLocationUpdates(LocationReceiver callback, LocationRequest request, IStatusCallback result);

   void registerLocationSettingsListener(LocationSettingsCallback callback);

   /**
    * Synchronous: returns the availability directly instead of through a callback.
    */
   LocationAvailability getLocationAvailability(String attributionTag);

   void flushLocations(LocationReceiver callback, IStatusCallback result);

   /**
    * Synchronous counterpart of getLastLocationAsync and getLastLocationWithRequest that returns
    * the Location directly.
    */
   Location getLastLocation();

   void updateListener(DataCallback update);
}
