// Stand-in for the base library's NasInitializer (com.naver.ads): written from the callers in this project.
package com.naver.ads

import android.content.Context
import com.naver.ads.inspector.EventHub
import com.naver.ads.util.UserAgentFactory

/** The plug-in that [Nas.initialize] starts. */
interface NasInitializer {

    val userAgentFactory: UserAgentFactory

    val neloReportOptions: NeloReportOptions?

    fun create(context: Context, userId: String, eventHub: EventHub, initializerListener: InitializerListener)

    interface InitializerListener
}
