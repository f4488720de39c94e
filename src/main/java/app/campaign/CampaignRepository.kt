package app.campaign

import android.content.Context
import model.SdkInstance

/**
 * An instance's campaign store; the in-app module gives it its members.
 */
class CampaignRepository(val context: Context, val sdkInstance: SdkInstance)
