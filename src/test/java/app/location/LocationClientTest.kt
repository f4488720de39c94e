/*
 * Exercises each operation of the location client against the location service bound in bind().
 * Device locations come through the shadow LocationManager and rotation events through the shadow
 * SensorManager. Operations are either passed to client.execute, which returns a Task, or called
 * on client.service directly. idle runs the main-looper work that delivers results, so each check
 * follows an idle. Each test connects afresh in bind() and builds its own requests, listeners and
 * holders.
 */
package app.location

import android.content.ComponentName
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.app.PendingIntent
import android.hardware.Sensor
import android.hardware.SensorManager
import app.location.internal.ActivityRecognitionApiImpl
import app.location.internal.CurrentLocationOp
import app.location.internal.DefaultRequestOp
import app.location.internal.GeofencingRequestCallback
import app.location.internal.GetLastLocationOperation
import app.location.internal.LocationListenerHolder
import app.location.internal.LocationServiceClient
import app.location.internal.LocationUpdatesStartOp
import app.location.internal.LocationUpdatesStopOp
import app.location.internal.PendingIntentRemoveOp
import app.location.internal.PendingIntentRequestOp
import app.location.internal.RegisterCallbackOp
import app.location.internal.SettingsCallbacksStub
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.common.api.Status
import com.google.android.gms.common.api.internal.IStatusCallback
import com.google.android.gms.common.api.internal.ListenerHolders
import com.google.android.gms.location.ActivityRecognition
import com.google.android.gms.location.DeviceOrientationListener
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofenceStatusCodes
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.LocationAvailability
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationListener
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsResult
import org.junit.Assert.assertTrue
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.SensorEventBuilder
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.location.CurrentLocationRequest
import com.google.android.gms.tasks.CancellationTokenSource
import com.google.android.gms.tasks.Task
import locationservice.LocationServiceStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Each job of the location client, bound to the stand-in location service, on locations set on the
 * device.
 */
@RunWith(RobolectricTestRunner::class)
class LocationClientTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Shadow of the device's LocationManager: simulateLocation sets the location the service sees,
     * and setLocationEnabled turns location off.
     */
    private val device = shadowOf(app.getSystemService(LocationManager::class.java))
    private val client = LocationServiceClient(app)
    private val sensors = shadowOf(app.getSystemService(SensorManager::class.java))
    private val looper = Looper.getMainLooper()
    /**
     * A rotation vector sensor added to the device in bind(); it is the source of the orientation
     * events.
     */
    private val rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR)
    /**
     * Mutable, so location results can be filled into the broadcasts sent through it.
     */
    private val intent = PendingIntent.getBroadcast(app, 0, Intent("locations"), PendingIntent.FLAG_MUTABLE)

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * A GPS location at the given latitude, with a fixed longitude and the current time.
     */
    private fun location(latitude: Double) = Location(LocationManager.GPS_PROVIDER).apply {
        this.latitude = latitude
        longitude = 13.4
        time = System.currentTimeMillis()
    }

    @Before
    fun bind() {
        sensors.addSensor(rotation)
        val service = Robolectric.setupService(LocationServiceStandIn::class.java)
        // Routes a bindService call for the client's action and service package to the binder of
        // the service set up just before.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            Intent(LocationServiceClient.ACTION).setPackage(LocationServiceClient.SERVICE_PACKAGE),
            ComponentName(app, LocationServiceStandIn::class.java), service.onBind(null))
        client.connect()
        // Lets the connection callback run, so every test starts with a bound client.
        idle()
    }

    @Test
    fun lastLocationComesBackThroughTheTaskOrNullWithNone() {
        val none = client.execute<Location>(GetLastLocationOperation.instance)
        idle()
        // With no device location yet, the task succeeds with null instead of failing.
        assertNull(none.result)
        device.simulateLocation(location(52.5))
        val last = client.execute<Location>(GetLastLocationOperation.instance)
        idle()
        assertEquals(52.5, last.result.latitude, 0.0)
        // The same location also comes back when calling the service directly.
        assertEquals(52.5, client.service.lastLocation.latitude, 0.0)
    }

    @Test
    fun currentLocationIsTheNextOneAndItsTokenCancelsIt() {
        val request = CurrentLocationRequest.Builder().build()
        val current = client.execute<Location>(CurrentLocationOp(request, null))
        idle()
        // Still pending, because the current location is the next one set on the device.
        assertFalse(current.isComplete)
        device.simulateLocation(location(48.1))
        idle()
        assertEquals(48.1, current.result.latitude, 0.0)

        val token = CancellationTokenSource()
        val cancelled = client.execute<Location>(CurrentLocationOp(request, token.token))
        // Cancelled before any location arrives, so the task fails with CANCELED even though 40.0
        // is set afterwards.
        token.cancel()
        device.simulateLocation(location(40.0))
        idle()
        assertEquals(CommonStatusCodes.CANCELED, (cancelled.exception as ApiException).statusCode)
    }

    @Test
    fun updatesReachACallbackAListenerAndAPendingIntentUntilRemoved() {
        val results = mutableListOf<Double>()
        val availability = mutableListOf<Boolean>()
        val callback = object : LocationCallback() {
            override fun onLocationResult(result: LocationResult) {
                results += result.locations.map { it.latitude }
            }

            override fun onLocationAvailability(locationAvailability: LocationAvailability) {
                availability += locationAvailability.isLocationAvailable
            }
        }
        val heard = mutableListOf<Double>()
        val byCallback = LocationListenerHolder(callback, looper)
        val byListener = LocationListenerHolder(LocationListener { heard += it.latitude }, looper)
        val request = LocationRequest.Builder(1000).build()
        // Three registrations on one request with a 1000 ms interval: by callback, by listener and
        // by pending intent.
        val started = listOf(LocationUpdatesStartOp(byCallback, request), LocationUpdatesStartOp(byListener, request),
            PendingIntentRequestOp(intent, request)).map { client.execute<Void>(it) }
        device.simulateLocation(location(1.0))
        idle()
        assertTrue(started.all { it.isSuccessful })
        // Alongside the one location result, the callback received exactly one availability
        // report, and it was false.
        assertEquals(listOf(false), availability)
        assertEquals(listOf(1.0), results)
        assertEquals(listOf(1.0), heard)
        val sent = shadowOf(app).broadcastIntents.filter { it.action == "locations" }
        // Each broadcast on the intent carries a LocationResult whose last location is the one
        // that was set.
        assertEquals(listOf(1.0), sent.map { LocationResult.extractResult(it)!!.lastLocation!!.latitude })

        // Each registration is removed the same way it was added: by its holder or by its intent.
        val removed = listOf(LocationUpdatesStopOp(byCallback, request), LocationUpdatesStopOp(byListener, request),
            PendingIntentRemoveOp(intent)).map { client.execute<Void>(it) }
        device.simulateLocation(location(2.0))
        idle()
        assertTrue(removed.all { it.isSuccessful })
        assertFalse(byCallback.listener.hasListener() || byListener.listener.hasListener())
        // 2.0 reaches no one: the lists hold only one 1.0 each from the callback and the listener,
        // and there is still one broadcast.
        assertEquals(listOf(1.0, 1.0), results + heard)
        assertEquals(1, shadowOf(app).broadcastIntents.count { it.action == "locations" })
    }

    @Test
    fun updatesEndAndReleaseTheirListenerAfterTheirMaxUpdates() {
        val heard = mutableListOf<Double>()
        val callback = object : LocationCallback() {
            override fun onLocationResult(result: LocationResult) {
                heard += result.locations.map { it.latitude }
            }
        }
        val holders = listOf(LocationListenerHolder(callback, looper), LocationListenerHolder(LocationListener { heard += it.latitude }, looper))
        // At most one update: 5.0 reaches both holders, 6.0 reaches neither, and both listeners
        // are released.
        val once = LocationRequest.Builder(1000).setMaxUpdates(1).build()
        holders.forEach { client.execute<Void>(LocationUpdatesStartOp(it, once)) }
        device.simulateLocation(location(5.0))
        idle()
        device.simulateLocation(location(6.0))
        idle()
        assertEquals(listOf(5.0, 5.0), heard)
        assertFalse(holders.any { it.listener.hasListener() })
    }

    @Test
    fun availabilityTellsWhetherTheDeviceHasALocation() {
        // The first request is made before any location is set and reports unavailable, even
        // though its result is read after the location arrives. The second, made after, reports
        // available.
        val before = client.execute<LocationAvailability>(DefaultRequestOp.INSTANCE)
        device.simulateLocation(location(3.0))
        val after = client.execute<LocationAvailability>(DefaultRequestOp.INSTANCE)
        idle()
        assertFalse(before.result.isLocationAvailable)
        assertTrue(after.result.isLocationAvailable)
        // Asking the service directly with a null request also reports available.
        assertTrue(client.service.getLocationAvailability(null).isLocationAvailable)
    }

    @Test
    fun anOrientationListenerHearsEachOrientationUntilRemoved() {
        val headings = mutableListOf<Float>()
        val holder = ListenerHolders.createListenerHolder(DeviceOrientationListener { headings += it.headingDegrees }, looper, "orientation")
        val added = TaskCompletionSource<Void>()
        // Registers the orientation listener; added completes once the registration is done.
        client.requestOrientationUpdates(holder, added)
        // turned a quarter to the east: a rotation of -90 degrees about the vertical axis
        val east = SensorEventBuilder.newBuilder().setSensor(rotation)
            .setValues(floatArrayOf(0f, 0f, -0.70710677f, 0.70710677f, 0.1f)).setTimestamp(1L).build()
        // The same event is sent once before removal and once after, so only one heading may be
        // recorded.
        sensors.sendSensorEventToListeners(east)
        idle()
        // RegisterCallbackOp with the same holder removes the listener, so the second event adds
        // nothing.
        val removed = client.execute<Void>(RegisterCallbackOp(holder))
        sensors.sendSensorEventToListeners(east)
        idle()
        assertTrue(added.task.isSuccessful && removed.isSuccessful)
        // The z and w values of -0.7071 and 0.7071 give a half angle of -45 degrees, which is a
        // -90 degree turn. After rounding, that reads as a heading of 90.
        assertEquals(listOf(90f), headings.map { Math.round(it).toFloat() })
    }

    @Test
    fun settingsAndGeofencesComeBackWithTheServiceStatus() {
        val service = client.service
        val statuses = mutableListOf<Int>()
        // Both callbacks append to one list, so the check covers the order of all five answers.
        val settings = object : SettingsCallbacksStub() {
            override fun onLocationSettingsResult(result: LocationSettingsResult) {
                statuses += result.status.statusCode
            }
        }
        val status = object : IStatusCallback.Stub() {
            override fun onResult(result: Status) {
                statuses += result.statusCode
            }
        }
        val check = LocationSettingsRequest.Builder().addLocationRequest(LocationRequest.Builder(1000).build()).build()
        val home = GeofencingRequest.Builder().addGeofence(Geofence.Builder().setRequestId("home")
            .setCircularRegion(52.5, 13.4, 100f).setExpirationDuration(Geofence.NEVER_EXPIRE)
            .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER).build()).build()
        // With location on, the settings check, the geofence add and the removal of home each
        // answer SUCCESS.
        service.checkLocationSettings(check, settings, null)
        service.addGeofences(home, intent, status)
        service.removeGeofences(GeofencingRequestCallback(arrayOf("home")), status)
        // With location off, the settings check answers RESOLUTION_REQUIRED and adding a geofence
        // answers GEOFENCE_NOT_AVAILABLE.
        device.setLocationEnabled(false)
        service.checkLocationSettings(check, settings, null)
        service.addGeofences(home, intent, status)
        assertEquals(listOf(CommonStatusCodes.SUCCESS, CommonStatusCodes.SUCCESS, CommonStatusCodes.SUCCESS,
            CommonStatusCodes.RESOLUTION_REQUIRED, GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE), statuses)
    }

    @Test
    fun activityUpdatesAreRequestedAndRemovedWithTheirStatus() {
        // The activity recognition API over the bound client. Both results reach their callbacks
        // only after idle, and both must succeed.
        val api = ActivityRecognitionApiImpl(client)
        val apiClient = GoogleApiClient.Builder(app).addApi(ActivityRecognition.API).build()
        val statuses = mutableListOf<Status>()
        api.requestActivityUpdates(apiClient, 1000, intent).setResultCallback { statuses += it }
        api.removeActivityUpdates(apiClient, intent).setResultCallback { statuses += it }
        idle()
        assertEquals(listOf(true, true), statuses.map { it.isSuccess })
    }
}
