/*
 * Sends SDK events into an ad's web page as JavaScript calls under the gladmediator prefix, and
 * reads some results back. Exposure changes reported by the base bridge are forwarded as
 * one-decimal exposure events. For impression notifications, when the page's reply is not read as
 * true, the bridge falls back to calling window.sdkInterface directly without the prefix.
 */
package com.naver.gfpsdk.internal.mediation.nativead

import android.graphics.Rect
import android.os.Build
import android.webkit.ValueCallback
import com.naver.ads.util.StringUtils
import com.naver.ads.webview.ObservableJavascriptBridge
import com.naver.gfpsdk.GfpSdk
import java.util.Locale

internal class GladJavascriptBridge : ObservableJavascriptBridge() {

    override val prefix: String
        get() = namespace

    private val namespace: String = "gladmediator"

    override fun exposureChanged(exposedPercentage: Double, visibleRect: Rect?) {
        notifyExposureChanged2(exposedPercentage)
    }

    fun notifyReady() {
        val sdkVersion = GfpSdk.getSdkProperties().sdkVersion
        val osVersion = Build.VERSION.RELEASE
        val host = "Android"
        // The parameters are built as a JavaScript object literal with single-quoted keys and
        // values, wrapped in braces on the next line.
        val params = "'version':'1.0','sdkVersion':'$sdkVersion','os':'$host','osVersion':'$osVersion'"
        val script = "notifyReadyEvent({$params})"
        injectJavascriptIfAttached(script)
    }

    fun checkFluidWidth(callback: ValueCallback<String>) {
        injectJavascriptIfAttachedWithoutPrefix("javascript:window.sdkInterface.isFluidWidth()", callback)
    }

    fun notifyHostMetaChanged2(hostMeta: String) {
        val script = "notifyHostMetaChanged($hostMeta)"
        injectJavascriptIfAttached(script)
    }

    fun notifyViewableImpression2() {
        injectJavascriptIfAttached("notifyViewableImpression()") { result ->
            val isViewable = StringUtils.toTrueOrFalseBoolean(result)
            // The direct sdkInterface callback runs only when the page's handler did not report
            // the impression as handled.
            if (!isViewable) {
                injectJavascriptIfAttachedWithoutPrefix("window.sdkInterface.viewableCallback()")
            }
        }
    }

    fun notifyRenderedImpression2() {
        injectJavascriptIfAttached("notifyRenderedImpression()") { result ->
            val isRendered = StringUtils.toTrueOrFalseBoolean(result)
            if (!isRendered) {
                injectJavascriptIfAttachedWithoutPrefix("window.sdkInterface.renderedCallback()")
            }
        }
    }

    fun notifyExposureChanged2(exposedPercentage: Double) {
        // Locale.US keeps a dot as the decimal separator whatever the device locale, and %.1f
        // rounds, so 12.34 becomes {'exposedPercentage':12.3}.
        val script = "notifyExposureChanged({'exposedPercentage':%.1f})".format(Locale.US, exposedPercentage)
        injectJavascriptIfAttached(script)
    }
}
