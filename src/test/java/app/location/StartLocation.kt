package app.location

import android.content.ComponentName
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import app.location.internal.GetLastLocationOperation
import app.location.internal.LocationServiceClient
import locationservice.LocationServiceStandIn
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The README's location example: the device reports the location given in -Dlocation
 * ("latitude,longitude"), and an app's call through the location client brings it back over Binder
 * from the stand-in location service.
 */
@RunWith(RobolectricTestRunner::class)
class StartLocation {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // Android binds the device's location service; here the stand-in answers the bind intent
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            Intent(LocationServiceClient.ACTION).setPackage(LocationServiceClient.SERVICE_PACKAGE),
            ComponentName(app, LocationServiceStandIn::class.java),
            Robolectric.setupService(LocationServiceStandIn::class.java).onBind(null))
        val (latitude, longitude) = System.getProperty("location", "52.52,13.405").split(',').map { it.trim().toDouble() }
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            this.latitude = latitude
            this.longitude = longitude
            time = System.currentTimeMillis()
        })
        println("The device reports $latitude, $longitude")

        val client = LocationServiceClient(app)
        client.connect()
        shadowOf(Looper.getMainLooper()).idle()
        client.execute<Location>(GetLastLocationOperation.instance)
            .addOnSuccessListener { println("Last location through the client: ${it.latitude}, ${it.longitude}") }
            .addOnFailureListener { println("Last location failed: $it") }
        shadowOf(Looper.getMainLooper()).idle()
        client.disconnect()
    }
}
