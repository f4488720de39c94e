/*
 * Maps an attribute value to its DataType by runtime type.
 */
package datatype

import entity.GeoLocation
import model.DataType
import java.util.Date

/**
 * The data type of an attribute value.
 */
internal object DataTypeResolver {
    /**
     * Checks run in order, and anything else, such as a list or a map, is OBJECT.
     */
    fun getDataType(value: Any): DataType = when (value) {
        is String -> DataType.STRING
        is Number -> DataType.NUMBER
        is Boolean -> DataType.BOOLEAN
        is Date -> DataType.TIMESTAMP
        is GeoLocation -> DataType.LOCATION
        else -> DataType.OBJECT
    }
}
