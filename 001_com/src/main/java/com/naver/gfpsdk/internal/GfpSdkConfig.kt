package com.naver.gfpsdk.internal

import android.content.pm.PackageManager
import com.naver.ads.Nas

/**
 * The codes that identify the app's publisher and service to the server, as the app gives them in
 * its manifest's meta-data; empty when not given.
 */
internal object GfpSdkConfig {
    val PUBLISHER_CD_FLAG = MetaDataFlag("com.naver.gfpsdk.PUBLISHER_CD")
    val SERVICE_CD_FLAG = MetaDataFlag("com.naver.gfpsdk.SERVICE_CD")

    class MetaDataFlag(private val key: String) {
        val value: String
            get() = Nas.getApplicationContextOrNull()?.let { context ->
                runCatching {
                    context.packageManager
                        .getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
                        .metaData?.get(key)?.toString()
                }.getOrNull()
            }.orEmpty()
    }
}
