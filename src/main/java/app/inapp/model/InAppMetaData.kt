/*
 * Holds in-app campaigns, sync interval, global delay and optional frequency-capping settings
 * together.
 */
package app.inapp.model

import app.inapp.config.InAppConfig

internal class InAppMetaData(
    val campaigns: List<Any>,
    val syncInterval: Long,
    val globalDelay: Long,
    val frequencyCappingSettings: InAppConfig?
)
