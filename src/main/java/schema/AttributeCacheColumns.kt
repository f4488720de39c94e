package schema

/**
 * The columns of the ATTRIBUTE_CACHE table.
 */
object AttributeCacheColumns {
    fun columns(): Array<String> =
        arrayOf("_id", "name", "value", "last_tracked_time", "datatype", "attribute_level")
}
