/*
 * Sends parcels through the location callback Binder stubs the way a caller in another process
 * would. It checks what each stub does with each transaction code and what it rejects. It also
 * checks how safe parcels read unknown or missing fields, and that activity updates check their
 * interval before using the service. geofencer and heard are shared within each test, and every
 * stub is reached through transact.
 */
package app.location

import android.app.PendingIntent
import android.content.Intent
import android.location.Location
import android.os.BadParcelableException
import android.os.Looper
import android.os.Parcel
import android.os.Parcelable
import app.location.internal.ActivityUpdatesOperation
import app.location.internal.AvailabilityCallback
import app.location.internal.BinderStub
import app.location.internal.BooleanStatusHandler
import app.location.internal.DataCallback
import app.location.internal.GeofencerCallbackStub
import app.location.internal.LocationCallbackForwarder
import app.location.internal.LocationServiceClient
import app.location.internal.LocationStatusCallbackStub
import app.location.internal.ParcelHelpers
import app.location.internal.SettingsCallbacksStub
import app.location.internal.StatusForwarder
import app.location.internal.StatusResult
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.common.api.Status
import com.google.android.gms.common.api.internal.ListenerHolders
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter
import com.google.android.gms.location.ActivityRecognition
import com.google.android.gms.location.LocationAvailability
import com.google.android.gms.location.LocationSettingsResult
import com.google.android.gms.location.zzy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import com.google.android.gms.tasks.TaskCompletionSource

/**
 * The callback Binders that the service answers through, and the checks that the calls rest on.
 */
@RunWith(RobolectricTestRunner::class)
class LocationBinderTest {
    /**
     * Written by the stub callbacks in call order, so the final list shows both which overrides
     * ran and with what arguments.
     */
    private val heard = mutableListOf<String>()
    /**
     * Codes 1, 2 and 3 reach onRemoveByIds, onRemoveByRequestIds and onRemoveByIntent. Each reads
     * an int code, then ids or an intent.
     */
    private val geofencer = object : GeofencerCallbackStub() {
        override fun onRemoveByIds(code: Int, ids: Array<String>?) {
            heard += "ids $code ${ids?.toList()}"
        }

        override fun onRemoveByRequestIds(code: Int, ids: Array<String>?) {
            heard += "request ids $code ${ids?.toList()}"
        }

        override fun onRemoveByIntent(code: Int, intent: PendingIntent?) {
            heard += "intent $code ${intent != null}"
        }
    }

    /** As a caller in another process sees it: what the stub throws comes back in the reply. */
    private fun transact(stub: BinderStub, code: Int, descriptor: String = stub.interfaceDescriptor!!, write: Parcel.() -> Unit = {}): Boolean {
        val data = Parcel.obtain()
        val reply = Parcel.obtain()
        try {
            // The stub checks this token; a descriptor other than its own leads to
            // SecurityException.
            data.writeInterfaceToken(descriptor)
            data.write()
            val handled = stub.transact(code, data, reply, 0)
            // Rethrows an exception the stub wrote into the reply, so a rejection fails the call
            // here as it would for a remote caller.
            reply.readException()
            return handled
        } finally {
            data.recycle()
            reply.recycle()
        }
    }

    private fun Parcel.put(value: Parcelable?) = ParcelHelpers.writeParcelable(this, value)

    @Test
    fun eachCallbackStubHandlesItsCodes() {
        val flag = TaskCompletionSource<Boolean>()
        val value = TaskCompletionSource<String>()
        val removal = TaskCompletionSource<Void>()
        val availability = TaskCompletionSource<LocationAvailability>()
        // Cleared by the forwarder's zze, which code 2 triggers.
        val listener = ListenerHolders.createListenerHolder(Any(), Looper.getMainLooper(), "listener")
        val forwarder = LocationCallbackForwarder(removal, object : zzy() {
            override fun zzd(location: Location) {}

            override fun zze() = listener.clear()
        })
        val locationStatus = object : LocationStatusCallbackStub() {
            override fun onLocationStatus(status: Status, location: Location?) {
                heard += "location ${status.isSuccess} ${location?.provider}"
            }
        }
        val settings = object : SettingsCallbacksStub() {
            override fun onLocationSettingsResult(result: LocationSettingsResult) {
                heard += "settings ${result.status.statusCode}"
            }
        }
        val intent = PendingIntent.getBroadcast(RuntimeEnvironment.getApplication(), 0, Intent("geofences"), PendingIntent.FLAG_IMMUTABLE)

        // A success status followed by the int 2 completes the boolean task with true.
        assertTrue(transact(BooleanStatusHandler(flag), 1) { put(Status.RESULT_SUCCESS); writeInt(2) })
        assertTrue(transact(StatusForwarder("done", value), 1) { put(StatusResult(Status.RESULT_SUCCESS)) })
        // Code 1 with an ERROR status fails the removal task with an ApiException of that code;
        // code 2 clears the listener.
        assertTrue(transact(forwarder, 1) { put(StatusResult(Status(CommonStatusCodes.ERROR))) })
        assertTrue(transact(forwarder, 2))
        // A null availability completes the task with null rather than failing it.
        assertTrue(transact(AvailabilityCallback(availability), 1) { put(Status.RESULT_SUCCESS); put(null) })
        assertTrue(transact(locationStatus, 1) { put(Status.RESULT_SUCCESS); put(Location("gps")) })
        // RESOLUTION_REQUIRED is status code 6, hence settings 6 in heard.
        assertTrue(transact(settings, 1) { put(LocationSettingsResult(Status(CommonStatusCodes.RESOLUTION_REQUIRED), null)) })
        assertTrue(transact(geofencer, 1) { writeInt(0); writeStringArray(arrayOf("home")) })
        // A null string array comes through as null ids.
        assertTrue(transact(geofencer, 2) { writeInt(1); writeStringArray(null) })
        assertTrue(transact(geofencer, 3) { writeInt(0); put(intent) })

        assertTrue(flag.task.result)
        assertEquals("done", value.task.result)
        assertEquals(CommonStatusCodes.ERROR, (removal.task.exception as ApiException).statusCode)
        assertFalse(listener.hasListener())
        assertNull(availability.task.result)
        assertEquals(listOf("location true gps", "settings 6", "ids 0 [home]", "request ids 1 null", "intent 0 true"), heard)
    }

    @Test
    fun aStubRejectsDataLeftOverAnotherDescriptorAndOtherCodes() {
        assertThrows(BadParcelableException::class.java) {
            // The trailing int 7 is left unread, which the stub rejects. Since heard stays empty,
            // the callback was not called before the rejection.
            transact(geofencer, 1) { writeInt(0); writeStringArray(null); writeInt(7) }
        }
        assertThrows(SecurityException::class.java) {
            transact(geofencer, 1, "another.Interface") { writeInt(0); writeStringArray(null) }
        }
        // An unknown code is not handled: transact returns false and no exception comes back.
        assertFalse(transact(geofencer, 4))
        assertEquals(emptyList<String>(), heard)
    }

    @Test
    fun safeParcelsSkipFieldsTheyDoNotKnowAndKeepDefaultsForMissingOnes() {
        val parcel = Parcel.obtain()
        // A header holding only field 9, set to 5, which neither type reads.
        val header = SafeParcelWriter.beginObjectHeader(parcel)
        SafeParcelWriter.writeInt(parcel, 9, 5)
        SafeParcelWriter.finishObjectHeader(parcel, header)
        parcel.setDataPosition(0)
        val update = DataCallback.CREATOR.createFromParcel(parcel)
        // Rewound so the same bytes are read again as the other type.
        parcel.setDataPosition(0)
        val result = StatusResult.CREATOR.createFromParcel(parcel)
        parcel.recycle()
        // Both skip the unknown field and keep their defaults: operation ADD, no request, listener
        // or callback, and no status.
        assertEquals(DataCallback.ADD, update.operation)
        assertNull(update.request ?: update.listener ?: update.callback)
        assertNull(result.status)
    }

    @Test
    fun activityUpdatesRejectANegativeIntervalBeforeAnythingIsSent() {
        val app = RuntimeEnvironment.getApplication()
        val apiClient = GoogleApiClient.Builder(app).addApi(ActivityRecognition.API).build()
        val intent = PendingIntent.getBroadcast(app, 0, Intent("activities"), PendingIntent.FLAG_IMMUTABLE)
        // Never connected, so the interval check must come before any call to the service.
        val unbound = LocationServiceClient(app)
        assertThrows(IllegalArgumentException::class.java) {
            ActivityUpdatesOperation(null, apiClient, -1, intent).run(unbound)
        }
    }
}
