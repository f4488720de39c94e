/*
 * Exercises the geofence API path against the local Backend. GeofenceRepositoryImpl turns
 * GeofenceApiManager's answers into SuccessResult or FailureResult. The manager's requests pass
 * through the interceptors that SdkModuleRegistry lists and through the InterceptorHandler map
 * each repository is given. The default instance is pointed at the backend when the test object is
 * built. The tests cover fetched fences and recorded hits, an answer that is not OK, a closed
 * port, and the settings under which the registry adds its interceptors.
 */
package app.network

import org.robolectric.RuntimeEnvironment
import android.content.Context
import android.content.ContextWrapper
import android.content.pm.ApplicationInfo
import app.config.DomainConfig
import app.core.InstanceRegistry
import app.geofence.ApiRequestType
import app.geofence.GeofenceApiManager
import app.geofence.GeofenceRepositoryImpl
import app.geofence.InterceptorHandler
import app.geofence.model.FetchGeofenceRequest
import app.geofence.model.GeofenceFence
import app.geofence.model.GeofenceFencesResponse
import app.geofence.model.GeofenceHitRequest
import app.model.FailureResult
import app.model.SuccessResult
import app.model.config.FeatureSetting
import app.model.config.ModuleConfig
import app.model.config.RemoteConfig
import backend.Backend
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import model.InstanceMeta
import model.SdkConfig
import model.SdkInstance
import network.PrimaryInterceptor
import network.SecondaryInterceptor
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import registry.SdkModuleRegistry
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class NetworkTest {
    private val sdkInstance = InstanceRegistry.getDefaultInstance()!!.apply {
        initConfig.domain = DomainConfig(Backend.start())
        Backend.reset()
    }
    private val context = RuntimeEnvironment.getApplication() as Context

    private fun json(text: String) = Json.parseToJsonElement(text).jsonObject

    /**
     * Builds a fresh repository on each call. The handler map is keyed by ApiRequestType and stays
     * empty unless a test passes one, so by default no InterceptorHandler is supplied.
     */
    private fun repository(handlers: MutableMap<ApiRequestType, InterceptorHandler> = mutableMapOf()) =
        GeofenceRepositoryImpl(sdkInstance, GeofenceApiManager(sdkInstance, handlers))

    @Test
    fun geofencesComeFromTheBackendAndHitsAreRecorded() {
        Backend.geofences[sdkInstance.initConfig.appId] = mutableListOf(
            json("""{"geoId":"dock","status":1,"errorCode":0,"radius":50}"""),
            json("""{"geoId":"gone","status":4,"errorCode":-1}""")
        )
        val fetched = repository().fetchGeofences(FetchGeofenceRequest(emptyMap(), json("""{"lat":1.5,"lng":2.5}""")))
        // Only "dock" comes back, holding its geoId, status and errorCode and dropping the radius;
        // the "gone" entry, with status 4 and errorCode -1, doesn't appear.
        assertEquals(SuccessResult(GeofenceFencesResponse(listOf(GeofenceFence("dock", 1, 0)))), fetched)
        // The body sent to v1/geoFences is the location JSON passed in, unchanged.
        assertEquals(json("""{"lat":1.5,"lng":2.5}"""), Backend.received.last { it.path == "v1/geoFences" }.body)

        val hit = repository().sendGeofenceHit(GeofenceHitRequest(emptyMap(), json("""{"geoId":"dock"}"""), json("""{"cid":"c1"}""")))
        assertEquals(SuccessResult(true), hit)
        // The hit body is the request's fence JSON with the campaign attributes added under
        // "campaign_attributes".
        assertEquals(json("""{"geoId":"dock","campaign_attributes":{"cid":"c1"}}"""), Backend.received.last().body)

        // A fence the backend doesn't hold is an error answer
        val unknown = repository().sendGeofenceHit(GeofenceHitRequest(emptyMap(), json("""{"geoId":"nowhere"}"""), null))
        assertEquals(FailureResult(), unknown)
    }

    @Test
    fun anAnswerThatIsNotOkOrAnUnreachableBackendFails() {
        // An HTTP 200 whose result isn't OK still fails, with the message "Invalid API response".
        Backend.handle("v1/geoFences") { Backend.Answer(200, json("""{"result":"LATER"}""")) }
        assertEquals(FailureResult("Invalid API response"), repository().fetchGeofences(FetchGeofenceRequest(emptyMap(), JsonObject(emptyMap()))))

        // Binding port 0 picks a free port, and closing the socket at once leaves nothing
        // listening there, so the connection is refused.
        val closedPort = ServerSocket(0).use { it.localPort }
        sdkInstance.initConfig.domain = DomainConfig("http://localhost:$closedPort/")
        val request = GeofenceHitRequest(emptyMap(), JsonObject(emptyMap()), null)
        // The manager reports the refused connection as ErrorResponse with code -100 and an empty
        // body, and the repository turns that into a plain FailureResult.
        assertEquals(ErrorResponse(-100, ""), GeofenceApiManager(sdkInstance, mutableMapOf()).sendGeofenceHit(request))
        assertEquals(FailureResult(), repository().sendGeofenceHit(request))
    }

    @Test
    fun theInterceptorsJoinTheChainOnlyWhenTheirFeatureIsEnabledForTheContext() {
        val registry = SdkModuleRegistry.getInstance(sdkInstance)
        // The start joined both: the feature is on by default and the app is debuggable; the start
        // also set up the campaigns-core module, which the primary interceptor names
        assertEquals(listOf(PrimaryInterceptor::class, SecondaryInterceptor::class), registry.interceptors.map { it::class })
        // Each handler writes the "Step" header. The expected "primary,secondary" shows the
        // primary handler ran first even though the map lists the secondary first, so the order
        // comes from the interceptor chain and not from the map.
        val handlers = mutableMapOf(
            ApiRequestType.SECONDARY to InterceptorHandler { it.copy(headers = it.headers + ("Step" to it.headers["Step"] + ",secondary")) },
            ApiRequestType.PRIMARY to InterceptorHandler { it.copy(headers = it.headers + ("Step" to "primary")) }
        )
        Backend.geofences[sdkInstance.initConfig.appId] = mutableListOf()
        repository(handlers).fetchGeofences(FetchGeofenceRequest(emptyMap(), JsonObject(emptyMap())))
        val headers = Backend.received.last().headers
        assertEquals("primary,secondary", headers["Step"])
        // The module header names the module that the start set up, and the app id header carries
        // the instance's app id.
        assertEquals("campaigns-core:1.6.0", headers["Sdk-Modules"])
        assertEquals(sdkInstance.initConfig.appId, headers["App-Id"])

        // An instance of its own, whose registry no earlier test made
        val other = SdkInstance(InstanceMeta("OTHER"), SdkConfig("OTHER"))
        // Each call reconfigures the same instance, runs setup again with a context whose
        // application info has or lacks FLAG_DEBUGGABLE, and returns how many interceptors the
        // registry then holds.
        fun chainWith(setting: FeatureSetting, debuggable: Boolean): Int {
            val registry = SdkModuleRegistry.getInstance(other)
            other.configureInstance(RemoteConfig(moduleConfig = ModuleConfig(setting)))
            registry.setup(object : ContextWrapper(context) {
                override fun getApplicationInfo() = ApplicationInfo(context.applicationInfo).apply {
                    flags = if (debuggable) ApplicationInfo.FLAG_DEBUGGABLE else 0
                }
            })
            return registry.interceptors.size
        }
        // A disabled feature adds none even when forced; an enabled feature that isn't forced
        // needs a debuggable app; enabled and forced adds both interceptors in a release app.
        assertEquals(0, chainWith(FeatureSetting(isEnabled = false, isForced = true), debuggable = true))
        assertEquals(0, chainWith(FeatureSetting(isEnabled = true, isForced = false), debuggable = false))
        assertEquals(2, chainWith(FeatureSetting(isEnabled = true, isForced = true), debuggable = false))
    }
}
