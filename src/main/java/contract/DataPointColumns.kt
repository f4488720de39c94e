package contract

/**
 * The columns of the ULINK_DATA_POINTS table, in the order the click mapper reads them.
 */
object DataPointColumns {
    fun all(): Array<String> = arrayOf("_id", "campaign_info", "event_timestamp", "debug_meta", "meta")
}
