/*
 * Collects an activity's launch intent URI and extras plus its class name and the instance itself
 * into a DataMap, or only an intent's URI and extras; build functions make a new map, populate
 * functions fill the caller's.
 */
package app.notifier

import app.data.DataMap
import app.data.buildDataMap
import android.app.Activity
import android.content.Intent

internal fun activityDataMap(activity: Activity) = buildDataMap {
    populateActivityData(activity, this)
}

internal fun populateActivityData(activity: Activity, dataMap: DataMap) {
    // A missing intent, data or extras just leaves that key out, and both sides use the same two
    // intent keys.
    activity.intent?.data?.let { dataMap.put("activityIntentUri", it) }
    activity.intent?.extras?.let { dataMap.put("activityIntentExtras", it) }
    dataMap.put("activityName", activity.javaClass.name)
    dataMap.put("activityInstance", activity)
}

internal fun intentDataMap(intent: Intent) = buildDataMap {
    populateIntentData(intent, this)
}

internal fun populateIntentData(intent: Intent, dataMap: DataMap) {
    intent.data?.let { dataMap.put("activityIntentUri", it) }
    intent.extras?.let { dataMap.put("activityIntentExtras", it) }
}
