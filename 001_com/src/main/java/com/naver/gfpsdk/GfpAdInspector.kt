/*
 * Keeps the old inspector entry points working by passing every read, write and show call to
 * GfpAdDebugger, so both APIs share one enabled state.
 */
package com.naver.gfpsdk

import android.content.Context

/**
 * class related to ad inspector.
 */
@Deprecated(message = "Use GfpAdDebugger instead.", replaceWith = ReplaceWith("GfpAdDebugger", "com.naver.gfpsdk.GfpAdDebugger"))
object GfpAdInspector {
    /**
     * get current status / set ad inspector enabled/disabled
     * true is enabled. false is disabled.
     */
    @get:Deprecated(message = "Use GfpAdDebugger.isEnabled() instead.", replaceWith = ReplaceWith("GfpAdDebugger.isEnabled()", "com.naver.gfpsdk.GfpAdDebugger"))
    @set:Deprecated(message = "Use GfpAdDebugger.setEnabled() instead.", replaceWith = ReplaceWith("GfpAdDebugger.setEnabled(enabled)", "com.naver.gfpsdk.GfpAdDebugger"))
    @get:JvmStatic
    @set:JvmStatic
    var isEnabled: Boolean
        get() = GfpAdDebugger.isEnabled()
        set(enabled) {
            GfpAdDebugger.setEnabled(enabled)
        }

    @Deprecated(message = "Use GfpAdDebugger.show() instead.", replaceWith = ReplaceWith("GfpAdDebugger.show(context, ad)", "com.naver.gfpsdk.GfpAdDebugger"))
    @JvmStatic
    fun show(context: Context, ad: GfpAd?) {
        GfpAdDebugger.show(context, ad)
    }
}
