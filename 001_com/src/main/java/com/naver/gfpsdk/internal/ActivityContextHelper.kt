/*
 * Helpers that tell whether a Context leads to an Activity, start activities from any Context, and
 * build a Context whose night-mode bits follow the SDK's resolved theme. startActivityFromContext
 * relies on isActivityContext, which unwraps ContextWrapper chains through findActivity.
 */
package com.naver.gfpsdk.internal

import android.app.Activity
import android.app.Application
import android.app.Service
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.res.Configuration
import com.naver.gfpsdk.GfpSdk
import com.naver.gfpsdk.ResolvedTheme

internal object ActivityContextHelper {

    fun startActivityFromContext(context: Context, intent: Intent) {
        // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from outside an
        // Activity, so the flag is added only when no Activity sits behind the context.
        if (!isActivityContext(context)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
    }

    fun isActivityContext(context: Context?): Boolean = findActivity(context) != null

    /**
     * Recurses through baseContext links until it reaches an Activity; an Application, a Service,
     * null or any other Context type ends the search with null.
     */
    fun findActivity(context: Context?): Activity? {
        return when (context) {
            is Activity -> context
            is Application, is Service -> null
            is ContextWrapper -> findActivity(context.baseContext)
            else -> null
        }
    }

    fun createNightModeContext(base: Context): Context {
        val sdkResolvedTheme = GfpSdk.getSdkProperties().theme.resolvedTheme
        val nightMode = when (sdkResolvedTheme) {
            ResolvedTheme.SYSTEM -> Configuration.UI_MODE_NIGHT_UNDEFINED
            ResolvedTheme.LIGHT -> Configuration.UI_MODE_NIGHT_NO
            ResolvedTheme.DARK -> Configuration.UI_MODE_NIGHT_YES
        }

        val config = Configuration(base.resources.configuration).apply {
            // Only the night bits are cleared and replaced, so the rest of uiMode is kept; for
            // example, DARK sets UI_MODE_NIGHT_YES and leaves the UI_MODE_TYPE bits as they were.
            uiMode = (uiMode and Configuration.UI_MODE_NIGHT_MASK.inv()) or nightMode
        }

        return base.createConfigurationContext(config)
    }
}
