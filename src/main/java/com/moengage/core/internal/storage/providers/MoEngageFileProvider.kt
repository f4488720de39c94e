package com.moengage.core.internal.storage.providers

import androidx.annotation.Keep
import provider.FileProviderPaths
import y0.c_2

@Keep
class MoEngageFileProvider : c_2(
    FileProviderPaths.value
)
