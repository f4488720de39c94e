package app.analytics

import events.EventProperties
import app.core.InstanceRegistry
import core.storage.StorageFactory
import datatype.DataTypeResolver
import android.content.Context
import tasks.SdkTask
import app.logger.Logger
import model.Attribute
import model.SdkInstance
import util.AttributeValueParser
import util.CoreUtils
import entity.AppStatus
import entity.GeoLocation
import entity.Gender
import tracking.InstallUpdateHandler
import tracking.ModuleFactory
import attribute.AttributeLevel

/**
 * This class provides functions to track custom events added by the user and manages
 * and tracks user data.
 */
object AnalyticsHelper {

  /**
   * Sets user email address for the current user.
   *
   * @param context [android.content.Context] to be used.
   * @param value the email address to be set.
   * @param appId Unique id of the app for which this information has to be set. Use [updateUserAttribute]
   * for single app setup.
   */
  fun setUserEmail(
    context: Context,
    value: String,
    appId: String,
  ) {
    updateUserAttribute(
      context,
      "USER_ATTRIBUTE_USER_EMAIL",
      value,
      appId,
    )
  }

  /**
   * sets user first name for the current user.
   *
   * @param context [android.content.Context] to be used.
   * @param value the name to be set.
   * @param appId Unique id of the app for which this information has to be set. Use [updateUserAttribute]
   * for single app setup.
   */
  fun setUserFirstName(
    context: Context,
    value: String,
    appId: String,
  ) {
    updateUserAttribute(
      context,
      "USER_ATTRIBUTE_USER_FIRST_NAME",
      value,
      appId,
    )
  }

  /**
   * Sets user gender
   *
   * @param context [android.content.Context] to be used
   * @param gender value of gender [Gender]
   * @param appId Unique id of the app for which this information has to be set. Use [updateUserAttribute]
   * for single app setup.
   */
  fun setUserGender(
    context: Context,
    gender: Gender,
    appId: String,
  ) {
    // The lowercased toString() form of the gender is stored, not the Gender object, so the
    // attribute's data type is derived from a String.
    updateUserAttribute(
      context = context,
      attributeName = "USER_ATTRIBUTE_USER_GENDER",
      attributeValue = gender.toString().lowercase(),
      attributeTag = appId,
    )
  }

  /**
   * sets user last name  for the current user
   *
   * @param context [android.content.Context] to be used.
   * @param value the name to be set.
   * @param appId Unique id of the app for which this information has to be set. Use [updateUserAttribute]
   * for single app setup.
   */
  fun setUserLastName(
    context: Context,
    value: String,
    appId: String,
  ) {
    updateUserAttribute(
      context,
      "USER_ATTRIBUTE_USER_LAST_NAME",
      value,
      appId,
    )
  }

  /**
   * sets user mobile phone number for the current user. Blank values are ignored.
   *
   * @param context [android.content.Context] to be used.
   * @param value the phone number to be set.
   * @param appId Unique id of the app for which this information has to be set. Use [updateUserAttribute]
   * for single app setup.
   */
  fun setUserMobile(
    context: Context,
    value: String,
    appId: String,
  ) {
    // Blank or whitespace-only numbers are dropped without writing or logging anything.
    if (value.isNotBlank()) {
      updateUserAttribute(
        context = context,
        attributeName = "USER_ATTRIBUTE_USER_MOBILE",
        attributeValue = value,
        attributeTag = appId,
      )
    }
  }

  /**
   * sets unique id of the user
   *
   * @param context [android.content.Context] to be used
   * @param uniqueId value of unique id.
   * @param appId Unique id of the app for which this information has to be set. Use [updateUserAttribute]
   * for single app setup.
   */
  fun setUniqueId(
    context: Context,
    uniqueId: Any,
    appId: String,
  ) {
    // An unknown appId ends the call silently; no attribute is written and nothing is logged.
    val sdkInstance = InstanceRegistry.getInstanceForAppId(appId) ?: return
    setUniqueIdInternal(context, uniqueId, sdkInstance)
  }

  fun setUniqueIdInternal(
    context: Context,
    userId: Any,
    sdkInstance: SdkInstance,
  ) {
    // The data type is derived from the runtime type of the value, so the same id given as a
    // number or as a String is stored with different types.
    StorageFactory.getController(sdkInstance)
      .setUniqueId(context, Attribute("USER_ATTRIBUTE_UNIQUE_ID", userId, DataTypeResolver.getDataType(userId)))
  }

  /**
   * Sets user unique user name
   *
   * @param context [android.content.Context] to be used.
   * @param value Unique user name of the user.
   * @param appId Unique id of the app for which this information has to be set. Use [updateUserAttribute]
   * for single app setup.
   */
  fun setUserName(
    context: Context,
    value: String,
    appId: String,
  ) {
    updateUserAttribute(
      context,
      "USER_ATTRIBUTE_USER_NAME",
      value,
      appId
    )
  }

  /**
   * Tracks a user attribute. The data type of the attribute is derived from [attributeValue].
   *
   * @param context [android.content.Context] to be used.
   * @param attributeName Unique name of the attribute.
   * @param attributeValue Value of the attribute to be tracked.
   * @param attributeTag The Tag of the app for which this attribute has to be set
   * @param attributeLevel level of the attribute to be set. Defaults to [AttributeLevel.PROJECT].
   */
  fun updateUserAttribute(
    context: Context,
    attributeName: String,
    attributeValue: Any,
    attributeTag: String? = null,
    attributeLevel: AttributeLevel = AttributeLevel.PROJECT,
  ) {
    // When no instance matches attributeTag, nothing is tracked and nothing is logged.
    val instance = InstanceRegistry.getInstance(attributeTag) ?: return
    // Failures while building or storing the attribute are caught and logged on the instance's
    // logger, so they never reach the caller.
    try {
      setUserAttributeInternal(
        context = context,
        attribute =
          Attribute(
            name = attributeName,
            value = attributeValue,
            dataType = DataTypeResolver.getDataType(attributeValue),
            attributeLevel = attributeLevel
          ),
        sdkInstance = instance
      )
    } catch (t: Throwable) {
      instance.logger.log(1, t) { "Core_MoEAnalyticsHelper setUserAttribute() : " }
    }
  }

  /**
   * Tracks an attribute whose value is a date in ISO format. The value is only tracked when it
   * is not blank and is a valid ISO date.
   *
   * @param attributeName Unique name of the attribute.
   * @param attributeValue date in String format to be converted into ISO date format
   * @param attributeTag The Tag of the app for which this attribute has to be set
   * @param attributeLevel level of the attribute to be set. Defaults to [AttributeLevel.PROJECT].
   */
  fun setUserAttributeISODate(
    context: Context,
    attributeName: String,
    attributeValue: String,
    attributeTag: String? = null,
    attributeLevel: AttributeLevel = AttributeLevel.PROJECT,
  ) {
    try {
      // Blank and non-ISO strings return before any parsing, so only validated strings reach
      // parseIsoDate.
      if (attributeValue.isBlank() || !CoreUtils.isIsoDate(attributeValue)) {
        return
      }
      // The parsed value is passed on, so the attribute's data type comes from the parse result
      // rather than from the input String.
      updateUserAttribute(
        context, attributeName,
        attributeValue = AttributeValueParser.parseIsoDate(attributeValue),
        attributeTag = attributeTag, attributeLevel = attributeLevel
      )
    } catch (t: Throwable) {
      // No instance is resolved in this method, so failures go to the static Logger instead of an
      // instance logger.
      Logger.log(1, t) { "Core_MoEAnalyticsHelper setUserAttributeISODate() : " }
    }
  }

  /**
   * Tracks an event for the default instance.
   *
   * @param context [android.content.Context] to be used.
   * @param eventName Unique name of the event to track.
   * @param properties attributes for the given event.
   */
  fun trackEvent(
    context: Context,
    eventName: String,
    properties: EventProperties,
  ) {
    // When there is no default instance, the event is dropped silently.
    val defaultInstance = InstanceRegistry.getDefaultInstance() ?: return
    sendTrackEventTask(context, eventName, properties, defaultInstance)
  }

  /**
   * Tracks an event for the given app.
   *
   * @param context [android.content.Context] to be used.
   * @param eventName Unique name of the event to track.
   * @param properties attributes for the given event.
   * @param appId [String] A unique id specific to each of your apps
   */
  fun trackEventForApp(
    context: Context,
    eventName: String,
    properties: EventProperties,
    appId: String,
  ) {
    val instance = InstanceRegistry.getInstanceForAppId(appId) ?: return
    sendTrackEventTask(context, eventName, properties, instance)
  }

  fun sendTrackEventTask(
    context: Context,
    eventName: String,
    eventAttributes: EventProperties,
    sdkInstance: SdkInstance,
  ) {
    // The event is not tracked on this call; it is queued on the instance's task handler as a
    // TRACK_EVENT task with asyncTask = false.
    sdkInstance.taskHandler.execute(
      SdkTask("TRACK_EVENT", asyncTask = false) {
        ModuleFactory.getEventHandler(sdkInstance).trackEvent(context, eventName, eventAttributes)
      }
    )
  }

  /**
   * Request to retrieve current user identities for [appId].
   *
   * @param context [Context] to be used
   * @param appId App id for which the identities are required
   * @return map of user attribute identities, or null if no instance is found.
   */
  fun getUserIdentities(context: Context, appId: String?): Map<String, Any>? {
    // Null here means no matching instance; otherwise the result is whatever the repository
    // returns.
    val instance = InstanceRegistry.getInstance(appId) ?: return null
    return StorageFactory.getRepository(context, instance).getUserIdentifiers()
  }

  /**
   * Directs SDK to save the provided identities for the current User.
   *
   * @param context [Context] to be used
   * @param identity map of user attribute identities.
   * @param appId App id for which the identities have to be saved.
   */
  fun setUserIdentity(context: Context, identity: Map<*, *>, appId: String?) {

    val instance = InstanceRegistry.getInstance(appId) ?: return

    // Identities are saved inside the queued task, so they may not be stored yet when this method
    // returns.
    instance.taskHandler.execute(
      SdkTask("TAG_USER_IDENTITY_SET", asyncTask = false) {
        pushUserIdentity(instance, context, identity)
      }
    )
  }

  private fun pushUserIdentity(
    sdkInstance: SdkInstance,
    context: Context,
    identities: Map<*, *>
  ) {
    StorageFactory.getController(sdkInstance).setUserIdentities(context, identities)
  }

  /**
   * Sets user unique alias value
   *
   * @param context [android.content.Context] to be used
   * @param alias unique alias value
   * @param appId Unique id of the app for which this information has to be set
   */
  fun setUserAlias(
    context: Context,
    alias: Any,
    appId: String,
  ) {
    val sdkInstance = InstanceRegistry.getInstanceForAppId(appId) ?: return
    setUserAliasInternal(context, alias, sdkInstance)
  }

  fun setUserAliasInternal(
    context: Context,
    alias: Any,
    sdkInstance: SdkInstance,
  ) {
    // The alias uses the same attribute name as the unique id but goes through setAlias rather
    // than setUniqueId.
    StorageFactory.getController(sdkInstance)
      .setAlias(context, Attribute("USER_ATTRIBUTE_UNIQUE_ID", alias, DataTypeResolver.getDataType(alias)))
  }

  /**
   * Sets the app status.
   *
   * @param context [android.content.Context] to be used
   * @param status application status
   */
  fun setAppStatus(context: Context, status: AppStatus, appId: String?) {
    val sdkInstance = InstanceRegistry.getInstance(appId)

    // Unlike the other setters, a missing instance is logged before returning.
    if (sdkInstance == null) {
      Logger.log { "Core_MoEAnalyticsHelper setAppStatus() : Instance not found" }
      return
    }

    // This is the only task here queued with asyncTask = true.
    sdkInstance.taskHandler.execute(
      SdkTask("INSTALL_UPDATE_TASK", asyncTask = true) {
        updateInstallStatus(sdkInstance, context, status)
      }
    )
  }

  private fun updateInstallStatus(
    sdkInstance: SdkInstance,
    context: Context,
    status: AppStatus,
  ) {
    InstallUpdateHandler(sdkInstance).handleAppStatus(context, status)
  }

  /**
   * Tracks the last known location of the user.
   *
   * @param context [android.content.Context] to be used.
   * @param latitude latitude to be used
   * @param longitude longitude to be used
   * @param attributeTag tag to be used for app identification.
   * @param attributeLevel level of the attribute to be set. Defaults to [AttributeLevel.PROJECT].
   */
  fun setLastKnownLocation(
    context: Context,
    latitude: Double,
    longitude: Double,
    attributeTag: String? = null,
    attributeLevel: AttributeLevel = AttributeLevel.PROJECT,
  ) {
    // Coordinates are wrapped in a GeoLocation so the stored data type comes from that object
    // under the fixed name last_known_location.
    val geoLocation = GeoLocation(latitude, longitude)
    updateUserAttribute(
      context,
      "last_known_location",
      geoLocation,
      attributeTag,
      attributeLevel
    )
  }

  /**
   * Every attribute setter in this object that goes through updateUserAttribute ends here.
   */
  fun setUserAttributeInternal(
    context: Context,
    attribute: Attribute,
    sdkInstance: SdkInstance,
  ) {
    StorageFactory.getController(sdkInstance)
      .setUserAttribute(context, attribute)
  }
}
