/*
 * Each public method fetches the instance's repository from StorageFactory when called, writes the
 * value, and only then calls CoreNotifier, so observers hear of a change after it is stored.
 * setUniqueId and setAlias share one path, storeUniqueId.
 */
package app.core

import android.content.Context
import app.notifier.CoreNotifier
import attribute.UserAttribute
import core.storage.StorageFactory
import model.Attribute
import model.SdkInstance
import util.CoreUtils
import utils.Clock
import java.util.Date

/**
 * Stores an instance's user attributes, unique id and identities, and tells the tracking and user
 * observers.
 */
internal class CoreController(private val sdkInstance: SdkInstance) {

    fun setUniqueId(context: Context, attribute: Attribute) = storeUniqueId(context, attribute)

    fun setAlias(context: Context, attribute: Attribute) = storeUniqueId(context, attribute)

    private fun storeUniqueId(context: Context, attribute: Attribute) {
        val repository = StorageFactory.getRepository(context, sdkInstance)
        // The value is stored in its string form, e.g. 42 becomes "42", while the notifier still
        // gets the original attribute.
        repository.setUserUniqueId(attribute.value.toString())
        CoreNotifier.notifyUserAttributeTracked(sdkInstance, attribute)
        CoreNotifier.notifyUniqueIdChanged(sdkInstance, attribute.value.toString(), repository.getUserIdentifiers())
    }

    fun setUserAttribute(context: Context, attribute: Attribute) {
        // A Date becomes an ISO-format string through CoreUtils; any other value uses toString().
        val value = attribute.value.let { if (it is Date) CoreUtils.isoFormat().format(it) else it.toString() }
        StorageFactory.getRepository(context, sdkInstance).addOrUpdateAttribute(
            UserAttribute(attribute.name, value, Clock.currentMillis(), attribute.dataType.name, attribute.attributeLevel)
        )
        CoreNotifier.notifyUserAttributeTracked(sdkInstance, attribute)
    }

    fun setUserIdentities(context: Context, identities: Map<*, *>) {
        // Pairs with a null key or value are dropped and the rest become strings, e.g. {a=1,
        // b=null} becomes {a="1"}.
        val identity = identities.entries.filter { it.key != null && it.value != null }
            .associate { it.key.toString() to it.value.toString() }
        val repository = StorageFactory.getRepository(context, sdkInstance)
        val previous = repository.getUserIdentifiers()
        repository.setUserIdentifiers(identity)
        // No earlier identities, or the same map again, count as a plain set; only a real change
        // keeps the earlier map and sends the changed notice.
        if (previous.isNullOrEmpty() || previous == identity) {
            CoreNotifier.notifyUserIdentitySet(sdkInstance, identity, repository.getUserUniqueId())
        } else {
            repository.setPreviousUserIdentifiers(previous)
            CoreNotifier.notifyUserIdentityChanged(sdkInstance, identity, previous, repository.getUserUniqueId())
        }
    }
}
