package util

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * ISO-8601 dates in UTC, such as 2024-05-01T10:15:30.000Z.
 */
internal object CoreUtils {
    private val isoDate = Regex("""\d{4}-\d{2}-\d{2}T\d{2}:\d{2}:\d{2}(\.\d{3})?Z""")

    fun isIsoDate(value: String): Boolean = isoDate.matches(value)

    fun isoFormat(pattern: String = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'") =
        SimpleDateFormat(pattern, Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC"); isLenient = false }
}

internal object AttributeValueParser {
    /**
     * Throws ParseException for a date that has the ISO shape but does not exist.
     */
    fun parseIsoDate(value: String): Date = CoreUtils.isoFormat(
        if (value.contains('.')) "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'" else "yyyy-MM-dd'T'HH:mm:ss'Z'"
    ).parse(value)!!
}
