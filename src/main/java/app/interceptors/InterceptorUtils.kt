/*
 * Appends primary or secondary interceptors to a caller's list, each built from the module
 * registry of the given SDK instance, and decides whether a feature is active for a context.
 */
package app.interceptors

import registry.SdkModuleRegistry
import state.AppStateChecker
import android.content.Context
import network.PrimaryInterceptor
import network.SecondaryInterceptor
import model.SdkInstance

/**
 * Mutates and returns the same list, so calls can be chained; when disabled, the list comes back
 * unchanged.
 */
internal fun addPrimaryInterceptor(sdkInstance: SdkInstance, isEnabled: Boolean, interceptors: MutableList<Interceptor>): MutableList<Interceptor> {
    if (isEnabled) {
        interceptors.add(PrimaryInterceptor(SdkModuleRegistry.getInstance(sdkInstance)))
    }
    return interceptors
}

internal fun addSecondaryInterceptor(sdkInstance: SdkInstance, isEnabled: Boolean, interceptors: MutableList<Interceptor>): MutableList<Interceptor> {
    if (isEnabled) {
        interceptors.add(SecondaryInterceptor(SdkModuleRegistry.getInstance(sdkInstance)))
    }
    return interceptors
}

/**
 * Requires both the configured feature setting and [isEnabled]; a forced setting
 * skips the app state check.
 */
internal fun isEnabledForContext(context: Context, sdkInstance: SdkInstance, isEnabled: Boolean): Boolean {
    val featureState = sdkInstance.remoteConfig.moduleConfig.featureSetting
    if (!featureState.isEnabled || !isEnabled) {
        return false
    }
    // Forced is only consulted after both flags pass, so a forced but remotely disabled feature
    // still yields false.
    if (featureState.isForced) {
        return true
    }
    return AppStateChecker.isAllowed(context, sdkInstance)
}
