package inapp.cache

import campaign.Campaign
import app.model.config.ModuleConfig
import inapp.DisplayControl
import inapp.ImageNudgeUtils
import inapp.NudgeListener
import inapp.ScreenData
import position.InAppPosition
import model.SdkInstance
import session.CampaignStats
import session.SessionInfo
import app.inapp.config.InAppConfig
import app.testinapp.InAppStore
import app.testinapp.TestInAppEvent
import java.util.Collections

/**
 *  InAppCache can be used to cache various elements required for InApp workflows.
 */
internal class InAppCache(private val sdkInstance: SdkInstance) {

    private val logTag = "InApp_10.2.0_InAppCache"

    /**
     * An object of type [InAppConfig] loaded from the repository
     */
    var inAppConfig: InAppConfig? = null
        private set

    /**
     *  An object of type [CampaignStats] that stores the campaign stats
     */
    var stats: CampaignStats? = null

    /**
     * Object of type [SessionInfo] containing session information
     */
    var sessionData: SessionInfo? = null

    /**
     * Screen data is the data of the current screen
     */
    var screenData: ScreenData? = null
        private set

    /**
     * True, if in-app nudge is displayed/visible at the moment
     */
    var nudgeVisible: Boolean = false

    /**
     * True when the page of the HTML in-app being shown could not be rendered
     */
    var hasHtmlCreationFailed: Boolean = false

    /**
     * Gives the instance of inAppNudgeListener
     */
    var nudgeListener: NudgeListener? = null

    /**
     * The setter is public, but updateCache always overwrites this value with a freshly built
     * store.
     */
    var inAppStore: InAppStore? = null
    /**
     * object of type [Campaign] containing nudge rules for
     * current screen
     */
    var nudgeRules: Campaign? = null

    /**
     * An object of type [DisplayControl] which controls the display of the in-app message.
     */
    var displayControl: DisplayControl? = null

    /**
     * Handler invoked on an action click; never assigned within this cache.
     */
    var actionHandler: ((Any) -> Unit)? = null
        private set

    /**
     * List of campaigns
     */
    internal var campaigns: List<Campaign> = emptyList()
        private set

    /**
     * list of pending Campaigns
     */
    internal var pendingCampaigns: List<Campaign> = emptyList()
        private set

    /**
     * list of active Campaigns
     */
    internal var activeCampaigns: List<Campaign> = emptyList()
        private set

    /**
     * list of session Campaigns
     */
    internal var sessionCampaigns: List<Campaign> = emptyList()
        private set

    /**
     * instance of [ModuleConfig] containing module's dynamic configuration.
     */
    var moduleConfig: ModuleConfig = ModuleConfig()
        private set

    /**
     * list of nudge queue campaigns
     */
    val nudgeQueue: MutableList<Campaign> = mutableListOf()

    /**
     * Campaign IDs which are listed in nudgeBlockList
     */
    var blockedCampaignIds: Set<String> = emptySet()

    /**
     * [activityMessages] hold messages for activity names.
     */
    var activityMessages: Map<String, Any> = Collections.synchronizedMap(mutableMapOf())
        private set

    /**
     * Map of viewed campaigns
     */
    var viewedCampaigns: Map<String, Any> = Collections.synchronizedMap(emptyMap())
        private set

    /**
     * [activityCampaigns] maps an activity name to the campaign IDs of the non-intrusive nudges shown on it.
     */
    val activityCampaigns: MutableMap<String, MutableSet<String>> =
        Collections.synchronizedMap(mutableMapOf())

    /**
     * Campaign IDs of campaigns which are visible at the moment
     */
    val visibleCampaignIds: MutableSet<String> = Collections.synchronizedSet(mutableSetOf())

    /**
     * List of pending in-app positions.
     */
    val pendingNudges: MutableList<InAppPosition> =
        Collections.synchronizedList(mutableListOf<InAppPosition>())

    val testEvents: MutableList<TestInAppEvent> =
        Collections.synchronizedList(mutableListOf<TestInAppEvent>())

    /**
     * update the cache with new data
     * @param repository : an object of type [CampaignRepository] containing information about campaigns
     */
    fun updateCache(repository: CampaignRepository) {
        sdkInstance.logger.log { "$logTag updateCache(): " }

        // One mapper instance converts every campaign set and is also passed to buildNudgeRules.
        val campaignListMapper = CampaignListMapper()

        // Transform all campaign sets
        campaigns = campaignListMapper.map(repository.getCampaigns())
        pendingCampaigns = campaignListMapper.map(repository.getPendingCampaigns())
        // The map returned by the builder replaces the initial synchronized map, so later thread
        // safety depends on what the builder returns.
        viewedCampaigns =
            ImageNudgeUtils.buildViewedCampaignMap(
                campaignListMapper.map(repository.getViewedCampaigns())
            )
        // The store is made from the repository first, so the nudge rules are built from it.
        createInAppStore(repository)
        nudgeRules = ImageNudgeUtils.buildNudgeRules(
            repository,
            inAppStore,
            campaignListMapper
        )


        activeCampaigns = campaignListMapper.map(repository.getActiveCampaigns())
        sessionCampaigns = campaignListMapper.map(repository.getSessionCampaigns())
        // Assigned last, so during a refresh readers still see the previous config while the
        // campaign lists are already new.
        inAppConfig = repository.getInAppConfig()
    }

    fun updateScreenData(screenData: ScreenData) {
        this.screenData = screenData
    }

    fun createInAppStore(inAppRepository: CampaignRepository) {
        inAppStore = ImageNudgeUtils.buildInAppStore(inAppRepository)
    }

    fun removeVisibleCampaign(campaignId: String) {
        // Removing an ID that is not visible is a no-op.
        visibleCampaignIds.remove(campaignId)
    }

    fun addVisibleCampaign(campaignId: String) {
        visibleCampaignIds.add(campaignId)
    }

    fun addTestEvent(testInAppEvent: TestInAppEvent) {
        testEvents.add(testInAppEvent)
    }

    /**
     * Positions keep insertion order and accumulate until clearPendingNudges.
     */
    fun addPendingNudge(position: InAppPosition) {
        pendingNudges.add(position)
    }

    fun addActivityCampaign(campaignId: String, currentActivityName: String) {
        // Only the outer map is synchronized. The per-activity sets created here are plain mutable
        // sets, and this check and the insert are two separate calls.
        if (activityCampaigns.containsKey(currentActivityName)) {
            // A duplicate campaign ID on the same activity leaves the set unchanged.
            activityCampaigns[currentActivityName]?.add(campaignId)
        } else {
            activityCampaigns[currentActivityName] = mutableSetOf(campaignId)
        }
    }

    fun removeVisibleNonIntrusiveNudge(campaignId: String, activityName: String) {
        sdkInstance.logger.log {
            "$logTag removeVisibleNonIntrusiveNudge() : currentActivity: $activityName, campaignId: $campaignId"
        }
        // An unknown activity is a no-op. An emptied set stays in the map under its activity name.
        activityCampaigns[activityName]?.remove(campaignId)
    }

    fun clearPendingNudges() {
        pendingNudges.clear()
    }

    fun clearTestEvents() {
        testEvents.clear()
    }
}
