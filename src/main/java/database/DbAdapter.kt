package database

import android.content.Context
import model.SdkInstance

/**
 * An instance's database.
 */
class DbAdapter(val context: Context, val sdkInstance: SdkInstance)
