package templatemodel

/**
 * What a rich template built: its collapsed and expanded views, and whether it needs a re-render backup.
 */
data class TemplateState(
    val isCollapsedBuilt: Boolean,
    val isExpandedBuilt: Boolean,
    val isReRenderBackupRequired: Boolean
)
