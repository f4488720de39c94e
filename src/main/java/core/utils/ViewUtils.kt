/*
 * Tells whether the context's current configuration is landscape.
 */
package core.utils

import android.content.Context
import android.content.res.Configuration

fun Context.isLandscape(): Boolean = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
