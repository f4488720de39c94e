package provider

import com.brinenix.R

/**
 * The paths the SDK's file provider serves: the SDK's files folder.
 */
object FileProviderPaths {
    val value = R.xml.sdk_file_paths
}
