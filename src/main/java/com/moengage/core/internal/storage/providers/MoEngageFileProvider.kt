package com.moengage.core.internal.storage.providers

import androidx.annotation.Keep
import androidx.core.content.FileProvider
import provider.FileProviderPaths

@Keep
class MoEngageFileProvider : FileProvider(
    FileProviderPaths.value
)
