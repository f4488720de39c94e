package app.db.model

/**
 * The id of a row of the workspec table.
 */
data class WorkSpecId(val id: String)
