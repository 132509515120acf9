/*
 * Connects the SDK to the shared NasInitializer startup. The user agent and report options are
 * read from InternalGfpSdk on each access, and create passes all its arguments to
 * InternalGfpSdk.start.
 */
package com.naver.gfpsdk

import android.content.Context

import com.naver.ads.NasInitializer
import com.naver.ads.NasLogger
import com.naver.ads.NeloReportOptions
import com.naver.ads.inspector.EventHub
import com.naver.ads.util.UserAgentFactory
import com.naver.gfpsdk.internal.InternalGfpSdk

internal class GfpInitializer : NasInitializer {
    override val userAgentFactory: UserAgentFactory
        get() = InternalGfpSdk.currentUserProperties.userAgentFactory

    override val neloReportOptions: NeloReportOptions?
        get() = InternalGfpSdk.neloReportOptions

    override fun create(
        context: Context,
        userId: String,
        eventHub: EventHub,
        initializerListener: NasInitializer.InitializerListener
    ) {
        // Set before start so that release builds log nothing and other builds log at debug level
        // from the first message.
        NasLogger.logLevel = if (Gfp.Build.RELEASE) NasLogger.LogLevel.NONE else NasLogger.LogLevel.DEBUG
        InternalGfpSdk.start(context, userId, eventHub, initializerListener)
    }
}
