package campaigns.universallink

import android.content.ContentValues
import android.database.Cursor
import model.UniversalLinkClickMeta

/**
 * Mapper responsible for converting between database records and [UniversalLinkClickMeta] objects.
 *
 * Handles mapping from cursor-based query results to model objects and vice versa
 * using [ContentValues] for insertion or update operations.
 */
internal class UniversalLinkClickMapper {

    /**
     * Creates a [UniversalLinkClickMeta] object from a [Cursor].
     *
     * @param cursor Cursor pointing to a row in the ULINK_DATA_POINTS table.
     * @return The mapped [UniversalLinkClickMeta] instance.
     */
    fun fromCursor(cursor: Cursor): UniversalLinkClickMeta {
        // Columns are read by position, so the projection used by the query must list these five
        // columns in exactly this order.
        val id = cursor.getInt(0)
        val campaignInfo = cursor.getString(1)
        val eventTimestamp = cursor.getLong(2)
        val debugMeta = cursor.getString(3)
        val meta = cursor.getString(4)

        return UniversalLinkClickMeta(
            id = id,
            campaignInfo = campaignInfo,
            eventTimestamp = eventTimestamp,
            debugMeta = debugMeta,
            meta = meta
        )
    }

    /**
     * Converts a [UniversalLinkClickMeta] object to [ContentValues] for database storage.
     *
     * @param clickMeta The universal link click metadata object.
     * @return [ContentValues] ready for insertion or update.
     */
    fun toContentValues(clickMeta: UniversalLinkClickMeta): ContentValues {
        // _id is not written here. Inserts get a fresh id from the database, and updates keep the
        // existing one.
        return ContentValues().apply {
            put("campaign_info", clickMeta.campaignInfo)
            put("event_timestamp", clickMeta.eventTimestamp)
            put("debug_meta", clickMeta.debugMeta)
            put("meta", clickMeta.meta)
        }
    }
}
