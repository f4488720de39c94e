/*
 * Keeps the in-app meta of one SdkInstance in step with the server by deciding when a sync is
 * needed and then fetching and processing the meta through the repository. syncMeta is the entry
 * point and runs under a single lock. Immediate requests that carry a sync response are compared
 * with the last fetched uid and identities, while other requests must pass an interval check
 * before identities are read and a sync runs. performSync does the fetch and, whether it succeeds
 * or fails, calls triggerPendingSync, which replays queued immediate responses one at a time.
 * resetMetaSyncStatus clears the status flags so that the next request syncs again.
 */
package inapp

import android.content.Context
import app.identity.UserIdentifiers
import app.testinapp.InAppStore
import app.testinapp.MetaSyncFailureEvent
import core.DeviceIdProvider
import exceptions.NetworkException
import exceptions.SyncApiException
import model.SdkInstance
import mapper.SyncResponseMapper
import model.CampaignEvent
import tracking.StatsTracker
import sync.SyncResponse
import utils.Clock
import utils.ThreadUtils

/**
 * Only syncMeta holds lock. The status getters and resetMetaSyncStatus read and write these fields
 * without it.
 */
internal class MetaSyncManager(private val sdkInstance: SdkInstance) {

    private val logTag = "InApp_10.2.0_MetaSyncManager"

    // Set once a sync attempt has finished, cleared by resetMetaSyncStatus()
    private var isSyncCompleted = false

    // Whether the last finished sync succeeded
    private var isLastSyncSuccessful = false

    // Last fetched uid, compared with the uid of incoming sync responses
    private var uid: String? = null
    /**
     * Monitor for syncMeta. JVM monitors are re-entrant, so the nested syncMeta call that
     * triggerPendingSync makes on the same thread does not block.
     */
    private val lock = Any()
    /**
     * Set at the start of performSync and cleared by resetSyncFlags. Other threads wait on lock,
     * so only a call nested on the same thread while performSync is running sees this as true.
     */
    private var isSyncInProgress = false
    /**
     * In-memory time of the last successful segment re-evaluation sync. Its starting value of 0
     * makes the first such check pass, because 0 + 180 is below any current time above 180.
     */
    private var lastSegmentSyncTime: Long = 0L
    /**
     * First-in, first-out list of immediate sync responses that arrived while a sync was running.
     * triggerPendingSync takes them from index 0.
     */
    private val pendingImmediateSyncs = mutableListOf<SyncResponse>()

    /**
     * Starts as an empty map, becomes null after resetMetaSyncStatus, and is refilled only by
     * fetchUserIdentitiesAndSyncMeta.
     */
    private var userIdentities: Map<String, Any>? = mapOf()
    /**
     * The local store meta read just before the last successful fetch. shouldSyncMeta forces a
     * sync whenever the current store meta differs from it.
     */
    private var lastSyncMeta: InAppStore? = null


    fun hasSyncCompleted() = isSyncCompleted

    /**
     * This and isSyncSuccessful both return false until isSyncCompleted is set, so before the
     * first attempt neither one reports an outcome.
     */
    fun isSyncFailed() = isSyncCompleted && !isLastSyncSuccessful

    fun isSyncSuccessful() = isSyncCompleted && isLastSyncSuccessful

    /**
     * Compares the response data's uid string and identities entry with the given values using
     * equals. A missing response or missing data gives null for both, so after
     * resetMetaSyncStatus, when uid and identity are null, such a response counts as unchanged.
     * For example, a stored uid u1 against an incoming uid u2 gives true even when the identities
     * match.
     */
    private fun hasIdentifiersChanged(
        uid: String?,
        identity: Map<String, Any>?,
        syncResponse: SyncResponse?
    ): Boolean {
        val metaData = syncResponse?.data
        val userIdentity = metaData?.get("identities")
        val incomingIdentifier = metaData?.getString("uid")
        return incomingIdentifier != uid || userIdentity != identity
    }

    /**
     * Syncs the in-app meta.
     *
     * Immediate requests that carry a sync response are queued while a sync is in progress and
     * skipped when the user identifiers are unchanged. Other requests sync only when
     * [shouldSyncMeta] allows it.
     */
    internal fun syncMeta(
        context: Context,
        syncType: CampaignEvent,
        syncResponse: SyncResponse?,
        onMetaSyncSuccess: (Context) -> Unit,
        onMetaSyncFailed: (Context) -> Unit
    ) {
        synchronized(lock)
        {
            sdkInstance.logger.log {
                "$logTag syncMeta() : $syncResponse, syncType: $syncType"
            }
            // Only IMMEDIATE requests that carry a response take this path. An IMMEDIATE request
            // without one falls through to the interval check below.
            if (syncType == CampaignEvent.IMMEDIATE && syncResponse != null) {

                // Queued responses are not compared here. Each one is checked against the
                // identifiers later, when triggerPendingSync replays it.
                if (isSyncInProgress) {
                    sdkInstance.logger.log(4) {
                        "$logTag syncMeta(): Sync already in progress, adding to pendingImmediateSyncs"
                    }
                    pendingImmediateSyncs.add(syncResponse)
                    sdkInstance.logger.log(4) { "$logTag syncMeta(): pendingImmediateSyncs: ${pendingImmediateSyncs.size}" }
                    return
                }

                // Unchanged identifiers skip the sync and both callbacks. The call still replays
                // the next queued response, or marks the sync completed if none is left.
                if (hasIdentifiersChanged(this.uid, this.userIdentities, syncResponse).not()) {

                    sdkInstance.logger.log(4) {
                        "$logTag syncMeta(): user identifiers are unchanged, cancelling sync with $syncType"
                    }
                    triggerPendingSync(
                        context,
                        syncType,
                        onMetaSyncSuccess,
                        onMetaSyncFailed
                    )
                } else {
                    // The identifiers come from the response itself. uid and userIdentities are
                    // not updated on this path, so later comparisons still use the values from the
                    // last fetchUserIdentitiesAndSyncMeta.
                    performSync(
                        context,
                        SyncResponseMapper.toUserIdentifiers(syncResponse),
                        onMetaSyncSuccess,
                        onMetaSyncFailed,
                        syncType
                    )
                }
            } else {
                sdkInstance.logger.log { "$logTag syncMeta() : will try syncing meta" }

                val campaignRepository = InAppModule.getRepository(context, sdkInstance)
                val localStoreMeta = campaignRepository.getLocalStoreMeta()

                // Segment re-evaluation uses its own in-memory time and a fixed interval of 180.
                // Every other type uses the last sync time and the interval stored in the
                // repository.
                val (lastSyncTime, syncInterval) = if (syncType == CampaignEvent.SEGMENT_RE_EVALUATION) {
                    lastSegmentSyncTime to 180L
                } else {
                    campaignRepository.getLastSyncTime() to campaignRepository.getSyncInterval()
                }

                val shouldSync = shouldSyncMeta(
                    lastSyncTime = lastSyncTime,
                    currentTime = Clock.currentTime(),
                    syncInterval = syncInterval,
                    isSyncSuccessful = isSyncSuccessful(),
                    localStoreMeta = localStoreMeta
                )

                // When no sync is needed, nothing else runs and neither callback is invoked.
                if (shouldSync) {
                    fetchUserIdentitiesAndSyncMeta(
                        context,
                        onMetaSyncSuccess,
                        onMetaSyncFailed,
                        syncType
                    )
                }
            }
        }
    }

    /**
     * Replays at most one queued response per call through syncMeta. Both callers pass IMMEDIATE
     * as the source, so the replay takes the immediate branch. That replay may reach performSync,
     * whose finally block calls back here, so the queue drains one response at a time on the same
     * thread. With an empty queue, it marks the sync completed and no longer in progress. Any
     * exception is logged and not rethrown.
     */
    private fun triggerPendingSync(
        context: Context,
        source: CampaignEvent,
        onMetaSyncSuccess: (Context) -> Unit,
        onMetaSyncFailed: (Context) -> Unit
    ) {
        try {
            sdkInstance.logger
                .log { "$logTag triggerPendingSync(): pendingImmediateSyncs: ${pendingImmediateSyncs.size}" }
            if (pendingImmediateSyncs.isNotEmpty())
                syncMeta(
                    context,
                    source,
                    pendingImmediateSyncs.removeAt(0),
                    onMetaSyncSuccess,
                    onMetaSyncFailed
                )
            else
                resetSyncFlags()
        } catch (ex: Throwable) {
            sdkInstance.logger.log(1, ex) { "$logTag triggerPendingSync(): " }
        }
    }


    /**
     * Reads the current user identities and uid and performs the sync with them.
     */
    private fun fetchUserIdentitiesAndSyncMeta(
        context: Context,
        onMetaSyncSuccess: (Context) -> Unit,
        onMetaSyncFailed: (Context) -> Unit,
        source: CampaignEvent
    ) {
        this.sdkInstance.logger.log(4) {
            "$logTag fetchUserIdentitiesAndSyncMeta():"
        }

        // These two fields become the baseline that hasIdentifiersChanged later compares immediate
        // responses against.
        userIdentities = DeviceIdProvider.getUserIdentities(context, sdkInstance)
        uid = DeviceIdProvider.getUid(context, sdkInstance)

        sdkInstance.logger.log(4) {
            "$logTag fetchUserIdentitiesAndSyncMeta(): user identity: $userIdentities, uid: $uid"
        }

        // Each identity value is turned into a string with toString, and a null identity map stays
        // null.
        val userIdentifiers = UserIdentifiers(uid, userIdentities?.mapValues { it.value.toString() })

        performSync(
            context,
            userIdentifiers,
            onMetaSyncSuccess,
            onMetaSyncFailed,
            source
        )
    }

    private fun performSync(
        context: Context,
        userIdentifiers: UserIdentifiers,
        onMetaSyncSuccess: (Context) -> Unit,
        onMetaSyncFailed: (Context) -> Unit,
        source: CampaignEvent
    ) {
        try {
            sdkInstance.logger
                .log { "$logTag syncMeta() :  identifiers: $userIdentifiers " }
            // Set before any work, so a nested syncMeta call on this thread queues its response
            // instead of starting a second sync.
            isSyncInProgress = true
            val campaignRepository = InAppModule.getRepository(context, sdkInstance)

            // Read before fetchMeta, so lastSyncMeta below records the store as it was sent with
            // the request.
            val inAppMeta = campaignRepository.getLocalStoreMeta()

            campaignRepository.fetchMeta(
                ThreadUtils.getDeviceType(context),
                ThreadUtils.getAppVersion(context),
                DeviceIdProvider.getDeviceIdentifier(context, sdkInstance),
                userIdentifiers,
                inAppMeta
            )

            // These steps run in order, and a throw skips the rest: the fetched meta is processed,
            // then the sync attributes are updated, then the listener is told.
            campaignRepository.processFetchedMeta()
            campaignRepository.updateMetaSyncAttributes()
            InAppModule.getSyncListener(context, sdkInstance).onMetaSynced()
            // Set before resetSyncFlags, so isSyncSuccessful already returns true when
            // onMetaSyncSuccess runs.
            isLastSyncSuccessful = true
            if (source == CampaignEvent.SEGMENT_RE_EVALUATION) {
                sdkInstance.logger
                    .log { "$logTag syncMeta(): Updating last sync time for Segment ReEvaluation sync type" }
                lastSegmentSyncTime = Clock.currentTime()
            }
            resetSyncFlags()
            lastSyncMeta = inAppMeta
            // An exception thrown by this callback lands in the catch below, which then marks the
            // sync failed and calls onMetaSyncFailed.
            onMetaSyncSuccess(context)
        } catch (t: Throwable) {
            // A SyncApiException is also tracked as a stats event along with the test in-app meta.
            // A NetworkException is only logged, and any other throwable is logged with its stack.
            if (t is SyncApiException) {
                sdkInstance.logger.log(1, t) { "$logTag syncMeta() : Meta Sync API Failed" }
                StatsTracker.trackEvent(
                    sdkInstance,
                    MetaSyncFailureEvent(
                        eventName = "TEST_INAPP_META_SYNC_FAIL",
                        localCampaign = ImageNudgeUtils.getTestInAppMeta(sdkInstance),
                    )
                )
            } else if (t is NetworkException) {
                sdkInstance.logger
                    .log(1) { "$logTag syncMeta() : Account or SDK Disabled." }
            } else {
                sdkInstance.logger.log(1, t) { "$logTag syncMeta() : " }
            }
            // A failure still marks the sync completed through resetSyncFlags. isSyncFailed then
            // returns true, and the next interval-based request syncs because isSyncSuccessful is
            // false.
            isLastSyncSuccessful = false
            resetSyncFlags()
            onMetaSyncFailed(context)
        } finally {
            // Runs after either outcome, so queued immediate responses are replayed even when this
            // sync failed.
            triggerPendingSync(context, CampaignEvent.IMMEDIATE, onMetaSyncSuccess, onMetaSyncFailed)
        }
    }

    /**
     * Returns true when the last attempt did not succeed, when the interval has passed, or when
     * the local store meta differs from lastSyncMeta by equals. For example, lastSyncTime 1000,
     * syncInterval 180 and currentTime 1181 give 1180 < 1181, so it syncs. At currentTime 1180,
     * the interval alone does not trigger a sync.
     */
    private fun shouldSyncMeta(
        lastSyncTime: Long,
        currentTime: Long,
        syncInterval: Long,
        isSyncSuccessful: Boolean,
        localStoreMeta: InAppStore?
    ): Boolean {

        sdkInstance.logger.log(4) {
            "$logTag isServerSyncRequired(): $syncInterval in seconds, lastSyncTime: $lastSyncTime , currentTime: $currentTime"
        }

        return !isSyncSuccessful
                || (lastSyncTime + syncInterval) < currentTime
                || lastSyncMeta != localStoreMeta
    }


    /**
     * Called on success, on failure and when the queue is empty, so isSyncCompleted ends up true
     * after any of these, even if no request was sent.
     */
    private fun resetSyncFlags() {
        isSyncInProgress = false
        isSyncCompleted = true
    }

    /**
     * Resets the sync status so that the next sync request performs a sync again.
     */
    fun resetMetaSyncStatus() {
        // Clears only the status flags and the identifiers, leaving lastSyncMeta and
        // pendingImmediateSyncs as they are. With isLastSyncSuccessful false, the next request
        // that is not immediate passes shouldSyncMeta.
        sdkInstance.logger.log { "$logTag resetMetaSyncStatus() : Reset InApp Meta sync status" }
        isSyncCompleted = false
        isLastSyncSuccessful = false
        uid = null
        userIdentities = null
        lastSegmentSyncTime = 0
    }
}
