/*
 * Checks that CoreNotifier delivers each notify call to the observers registered for the same
 * instance, with the state and payload each observer type expects. Observers are added per
 * instance for component state, user state and tracking actions. One of them throws, to show that
 * the observers after it are still called, and one sits on a separate instance and must hear
 * nothing. The first test makes every SDK-state call in turn and compares the collected states
 * with SdkTrackingState.values(), then does the same for user states and tracking actions; the
 * second shows that clearInstance removes the registrations.
 */
package app.notifier

import app.core.InstanceRegistry
import app.storage.InitialisationState
import app.tracking.state.ComponentObserver
import app.tracking.state.SdkTrackingState
import app.tracking.state.SdkTrackingStateData
import app.user.state.UserObserver
import app.user.state.UserStateData
import app.user.state.UserStateType
import database.DbAdapter
import kotlinx.serialization.json.JsonObject
import model.Attribute
import model.DataType
import model.Event
import model.InstanceMeta
import model.SdkConfig
import model.SdkInstance
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import session.Session
import state.SdkState
import tracking.TrackingData
import tracking.TrackingEventType
import tracking.TrackingObserver

@RunWith(RobolectricTestRunner::class)
class StateNotificationTest {
    private val instance = InstanceRegistry.getInstanceForAppId("BRINENIX01")!!

    @Test
    fun eachNotifyCallReachesTheInstancesObserversWithItsPayload() {
        // The observers fill these lists, and the assertions read them by index, so each list
        // follows the order of the notify calls below.
        val sdkStates = mutableListOf<SdkTrackingStateData>()
        val userStates = mutableListOf<UserStateData>()
        val tracked = mutableListOf<TrackingData>()
        // A throwing observer first: the ones after it are still told
        CoreNotifier.addComponentObserver(instance, object : ComponentObserver {
            override fun onStateChange(data: SdkTrackingStateData) = throw IllegalStateException("observer")
        })
        CoreNotifier.addComponentObserver(instance, object : ComponentObserver {
            override fun onStateChange(data: SdkTrackingStateData) { sdkStates.add(data) }
        })
        CoreNotifier.addUserObserver(instance, object : UserObserver {
            override fun onStateChange(data: UserStateData) { userStates.add(data) }
        })
        CoreNotifier.addTrackingObserver(instance, object : TrackingObserver {
            override fun onAction(data: TrackingData) { tracked.add(data) }
        })
        // Another instance's observer hears none of this
        val other = SdkInstance(InstanceMeta("OTHER", isDefaultInstance = false), SdkConfig("OTHER"))
        CoreNotifier.addComponentObserver(other, object : ComponentObserver {
            override fun onStateChange(data: SdkTrackingStateData) = throw AssertionError("told $data")
        })

        // Two adapters for the same instance, distinguishable only by identity, so the payload
        // check can tell which one was passed as the encrypted one.
        val db = DbAdapter(RuntimeEnvironment.getApplication(), instance)
        val encryptedDb = DbAdapter(RuntimeEnvironment.getApplication(), instance)
        // Nine calls in the order of SdkTrackingState's constants; the first assertion below holds
        // only if each call yields exactly one state.
        CoreNotifier.notifySdkInitialised(instance)
        CoreNotifier.notifySdkStateChanged(instance, SdkState.ENABLED)
        CoreNotifier.notifySdkStateChanged(instance, SdkState.DISABLED)
        CoreNotifier.notifyDataTrackingPreferenceChanged(instance, true)
        CoreNotifier.notifyDataTrackingPreferenceChanged(instance, false)
        CoreNotifier.notifySDKEnvironmentSwitched(instance)
        CoreNotifier.notifyRemoteConfigSync(instance)
        CoreNotifier.notifyStorageStateChanged(
            instance, InitialisationState.NON_ENCRYPTED, InitialisationState.ENCRYPTED, instance, db, encryptedDb
        )
        CoreNotifier.notifySdkDeInitialised(instance, true)

        assertEquals(SdkTrackingState.values().toList(), sdkStates.map { it.state })
        // The initialised state's payload holds only the workspace id, which is the instance's app
        // id.
        assertEquals(mapOf("workspaceId" to "BRINENIX01"), sdkStates.first().data.getAll())
        // Of all the states, only the remote-config sync is flagged to be handled asynchronously.
        assertEquals(listOf(SdkTrackingState.SDK_REMOTE_CONFIG_SYNCED), sdkStates.filter { it.shouldHandleAsync }.map { it.state })
        // The eighth state, from notifyStorageStateChanged, carries both encryption states by name
        // and the previous instance, with db as the unencrypted adapter and encryptedDb as the
        // encrypted one.
        assertEquals(
            mapOf(
                "previousStorageEncryptionState" to "NON_ENCRYPTED",
                "currentStorageEncryptionState" to "ENCRYPTED",
                "previousStorageSdkInstance" to instance,
                "encryptedDBAdapter" to encryptedDb,
                "unEncryptedDBAdapter" to db
            ),
            sdkStates[7].data.getAll()
        )
        // The de-initialisation flag passes through as shouldDeInitialiseGlobalInstance, next to
        // the workspace id.
        assertEquals(mapOf("shouldDeInitialiseGlobalInstance" to true, "workspaceId" to "BRINENIX01"), sdkStates.last().data.getAll())

        // Eight calls, each yielding one user state in the enum's order.
        CoreNotifier.notifyLogoutStarted(instance, true)
        CoreNotifier.notifyLogoutCompleted(instance, false)
        CoreNotifier.notifySessionChanged(instance, Session("s1"))
        CoreNotifier.notifyUserDeletionStarted(instance)
        CoreNotifier.notifyUserDeletionCompleted(instance)
        CoreNotifier.notifyUserIdentitySet(instance, mapOf("id" to "u1"), null)
        CoreNotifier.notifyUserIdentityChanged(instance, mapOf("id" to "u2"), mapOf("id" to "u1"), null)
        CoreNotifier.notifyUniqueIdChanged(instance, "u2", null)
        // Nothing in the SDK tells of an unregistration: its two states reach no observer
        val unregistration = setOf(UserStateType.USER_UN_REGISTRATION_STARTED, UserStateType.USER_UN_REGISTERED)
        assertEquals(UserStateType.values().toList() - unregistration, userStates.map { it.state })
        // The seventh user state, from notifyUserIdentityChanged, carries the new identities and
        // the previous ones.
        assertEquals(
            mapOf("identities" to mapOf("id" to "u2"), "previousIdentities" to mapOf("id" to "u1")),
            userStates[6].data.getAll()
        )

        val event = Event("purchase", JsonObject(emptyMap()), "{}", 5L)
        CoreNotifier.notifyEventTracked(instance, event)
        CoreNotifier.notifyUserAttributeTracked(instance, Attribute("plan", "gold", DataType.STRING))
        assertEquals(listOf(TrackingEventType.EVENT_TRACKED, TrackingEventType.USER_ATTRIBUTE_TRACKED), tracked.map { it.action })
        // The event's name is exposed in the payload under "eventName".
        assertEquals("purchase", tracked[0].data.getString("eventName"))
        // The attribute payload holds only the name and value, without the data type.
        assertEquals(mapOf("name" to "plan", "value" to "gold"), tracked[1].data.getAll())
    }

    @Test
    fun clearInstanceDropsTheInstancesObservers() {
        val states = mutableListOf<SdkTrackingState>()
        CoreNotifier.addComponentObserver(instance, object : ComponentObserver {
            override fun onStateChange(data: SdkTrackingStateData) { states.add(data.state) }
        })
        // Clearing by app id drops the observer just added, so the notification that follows
        // reaches no one.
        CoreNotifier.clearInstance("BRINENIX01", shouldRemoveGlobalInstance = true)
        CoreNotifier.notifySdkInitialised(instance)
        assertEquals(emptyList<SdkTrackingState>(), states)
    }
}
