package com.naver.gfpsdk.debugger.file

import android.content.Context
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File

/**
 * Shares the files the ad debugger writes (exported reports) with other apps.
 * Declared in the manifest with the authority "<application id>.gfpAdDebuggerFileProvider".
 */
class GfpAdDebuggerFileProvider : FileProvider() {
    companion object {
        private const val AUTHORITY_SUFFIX = ".gfpAdDebuggerFileProvider"

        @JvmStatic
        fun getFileProviderUri(context: Context, file: File): Uri =
            getUriForFile(context, context.packageName + AUTHORITY_SUFFIX, file)
    }
}
