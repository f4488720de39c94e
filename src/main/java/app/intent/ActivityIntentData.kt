package app.intent

import android.net.Uri
import android.os.Bundle

/**
 * The link and extras of the intent an activity was created or reopened with.
 */
data class ActivityIntentData(val uri: Uri?, val extras: Bundle?)
