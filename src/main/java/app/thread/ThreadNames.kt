package app.thread

/**
 * Contains util functions for Thread Names.
 */
internal object ThreadNames {

    fun buildSdkTag(name: String? = null, instanceName: String? = null): String {
        return if (instanceName == null)
            name?.let { "MoEngage-$it" } ?: "MoEngage"
        else {
            name?.let {
                "MoEngage-Instance-$instanceName-${it}"
            } ?: "MoEngage-Instance-$instanceName"
        }
    }

    fun buildThreadName(name: String, index: Int): String {
        return "$name-$index"
    }

    fun getInstanceName(threadName: String): String? {
        return if (isInstanceThread(threadName)) {
            // Takes the third dash-separated field, which buildSdkTag fills with the instance
            // name; a name with fewer fields has none.
            threadName.split("-").getOrNull(2)
        } else {
            null
        }
    }

    fun isInstanceThread(threadName: String): Boolean {
        // Matches "Instance" anywhere in the name, not only after the tag prefix.
        return threadName.contains("Instance")
    }

    fun isMoEngageThread(threadName: String): Boolean {
        return threadName.startsWith("MoEngage")
    }
}
