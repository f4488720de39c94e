/*
 * buildTemplate always returns a TemplateState with all three flags false, whatever data it gets,
 * and cancelScheduledUpdates and onNotificationRemoved do nothing. A caller reading that state
 * sees neither view built and no re-render backup needed.
 */
package template

import android.content.Context
import android.os.Bundle
import model.SdkInstance
import templatemodel.TemplateBuildData
import templatemodel.TemplateState

/**
 * Rich templates; without the rich-template module (db.RichModule) nothing is built or scheduled.
 */
object TemplateManager {
    fun buildTemplate(context: Context, data: TemplateBuildData, sdkInstance: SdkInstance) =
        TemplateState(isCollapsedBuilt = false, isExpandedBuilt = false, isReRenderBackupRequired = false)

    fun cancelScheduledUpdates(context: Context, sdkInstance: SdkInstance, payload: Bundle) {}

    fun onNotificationRemoved(context: Context, payload: Bundle, sdkInstance: SdkInstance) {}
}
