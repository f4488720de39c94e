package model

/**
 * A key/value entry of an instance's database.
 */
class StorageEntry(val key: String, private val entryValue: String) {
    @get:JvmName("value")
    val value: String get() = entryValue

    fun getValue(): String = entryValue
}
