package model

/**
 * The data type of a tracked attribute value.
 */
enum class DataType { STRING, NUMBER, BOOLEAN, TIMESTAMP, LOCATION, OBJECT }
