package mapper

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import attribute.AttributeLevel
import attribute.UserAttribute
import core.storage.StorageUtils
import model.SdkInstance

/**
 * Turns a user attribute into an ATTRIBUTE_CACHE row and back; the value is encrypted when the
 * instance's storage is.
 */
internal class AttributeMapper(private val context: Context, private val sdkInstance: SdkInstance) {
    fun toContentValues(attribute: UserAttribute) = ContentValues().apply {
        put("name", attribute.name)
        put("value", StorageUtils.encryptIfEnabled(context, sdkInstance, attribute.value))
        put("last_tracked_time", attribute.time)
        put("datatype", attribute.dataType)
        put("attribute_level", attribute.level.name)
    }

    /**
     * Reads a row queried with AttributeCacheColumns.columns().
     */
    fun toAttribute(cursor: Cursor) = UserAttribute(
        cursor.getString(1),
        StorageUtils.decryptIfEnabled(context, sdkInstance, cursor.getString(2)),
        cursor.getLong(3),
        cursor.getString(4),
        AttributeLevel.valueOf(cursor.getString(5))
    )
}
