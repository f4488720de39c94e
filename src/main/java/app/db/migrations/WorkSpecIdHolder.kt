/*
 * Wraps one WorkSpecId in a class with a single read-only property.
 */
package app.db.migrations

import app.db.model.WorkSpecId

class WorkSpecIdHolder(val id: WorkSpecId)
