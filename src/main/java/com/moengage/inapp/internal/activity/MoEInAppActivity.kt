package com.moengage.inapp.internal.activity

import android.app.Activity

/**
 * The SDK's own screen for in-apps on large displays: InAppViewHandler attaches the in-app over it
 * once it is in front, and it closes when the in-app is dismissed.
 */
class MoEInAppActivity : Activity()
