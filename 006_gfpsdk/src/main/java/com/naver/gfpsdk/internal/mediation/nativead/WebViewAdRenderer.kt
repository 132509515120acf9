/*
 * Builds and drives a renderer for markup ads shown in a web view. The create path trims and
 * checks the ad markup and wraps it in the supplied template when it is not a full html document.
 * It then validates the response size and stores the result as one markup resource keyed
 * main_markup. Pause, resume and the size and container getters forward to the renderer's
 * controller, and they do nothing or return null while that controller is absent.
 */
package com.naver.gfpsdk.internal.mediation.nativead

import android.view.View
import com.naver.ads.util.Validate
import com.naver.ads.webview.AdWebViewSize
import com.naver.gfpsdk.GfpBannerAdSize
import com.naver.gfpsdk.internal.AdInfo
import java.util.regex.Pattern

internal class WebViewAdRenderer(
    resolvedAd: ResolvedAd2,
    override val renderer: WebViewMarkupAd
) : AbstractAdRenderer<MarkupAdRenderingOptions>(resolvedAd) {

    fun pause() {
        controller?.pause()
    }

    fun resume() {
        controller?.resume()
    }

    fun getAdSize(): GfpBannerAdSize? {
        return controller?.adSize
    }

    fun getAdWebViewContainer(): View? {
        return controller?.getAdWebViewContainer()
    }

    /**
     * The value is read anew on every access, so it reflects whatever controller the renderer
     * holds at that moment.
     */
    val controller: MarkupWebViewController?
        get() = renderer.controller

    companion object {
        /**
         * Under matches() the dots do not cross line breaks, so any text before <html or after
         * </html> must stay on one line. A bare fragment such as <div>ad</div> does not match and
         * gets wrapped in the template.
         */
        private val HTML_PATTERN = Pattern.compile(".*<html[\\s\\S]+</html>.*")

        const val AD_MARKUP_PLACEHOLDER = "{{adm}}"
        const val SDK_INIT_PLACEHOLDER = "<!--{{SDK_INIT_CODE}}-->"
        const val GLAD_BRIDGE_SCRIPT = "<script>window.gladBridge = {RUNTIME: 'InApp'};</script>"
        const val PRIV_URL_PLACEHOLDER = "%%PRIV_URL%%"
        const val MUTE_URL_PLACEHOLDER = "%%MUTE_URL%%"

        @JvmStatic
        fun create(adInfo: AdInfo): WebViewAdRenderer {
            return buildFromAdInfo(adInfo)
        }

        internal val htmlPattern: Pattern
            get() = HTML_PATTERN

        private fun buildFromAdInfo(adInfo: AdInfo): WebViewAdRenderer {
            var adMarkup = Validate.checkStringNotBlank(adInfo.adm.trim(), "Ad Markup is blank.")
            // Markup that is not a full html document is embedded into the template
            if (!htmlPattern.matcher(adMarkup).matches()) {
                // Without adChoice data, both URL placeholders are removed from the template.
                val (privUrl, muteUrl) = adInfo.adChoice?.let { it.privacy to it.mute } ?: ("" to "")
                val template = Validate.checkStringNotBlank(adInfo.template, "Template is blank.")
                    .replace(SDK_INIT_PLACEHOLDER, GLAD_BRIDGE_SCRIPT)
                    .replace(PRIV_URL_PLACEHOLDER, privUrl)
                    .replace(MUTE_URL_PLACEHOLDER, muteUrl)
                Validate.checkState(
                    template.contains(AD_MARKUP_PLACEHOLDER),
                    "Template has no target string for replacing adm."
                )
                // The markup is inserted last, so placeholder-like text inside it is left
                // untouched by the earlier replacements.
                adMarkup = template.replace(AD_MARKUP_PLACEHOLDER, adMarkup)
            }
            val size = Validate.checkNotNull(adInfo.responseSize, "Response size is null.")
            // Both sides must be positive, so a 320x0 size fails this check.
            Validate.checkState(size.width > 0 && size.height > 0, "Invalid response size.")

            val resolvedResources = ResolvedAdResources(
                resolvedMarkupResources = mapOf(
                    "main_markup" to MarkupResource(
                        key = "main_markup",
                        markup = adMarkup,
                        baseUrl = adInfo.resolveBaseUrl(),
                        responseSize = AdWebViewSize(size.width, size.height)
                    )
                )
            )
            return WebViewAdRenderer(resolvedResources, WebViewMarkupAd(resolvedResources))
        }
    }
}
