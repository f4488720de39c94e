package frequency

/**
 * The campaign a device-wide frequency update is for.
 */
data class FrequencyData(val campaignId: String)
