/*
 * Helpers that turn GFP SDK settings and request data into Google Mobile Ads objects for the Ad
 * Manager adapters. The central path is getAdManagerAdRequest. It updates the process-wide
 * MobileAds request configuration with test devices and consent tags. It then builds a request
 * carrying the page URL, keywords, bid price and custom targeting. setVideoMuted keeps
 * lastVideoMuted as a cache of the last applied mute setting and reinitializes MobileAds only when
 * that setting changes.
 */
package com.naver.gfpsdk.mediation

import android.content.Context
import android.provider.Settings
import android.view.ViewGroup
import android.webkit.WebView

import androidx.annotation.CheckResult
import androidx.annotation.VisibleForTesting

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.admanager.AdManagerAdView
import com.google.android.gms.ads.nativead.NativeAdOptions
import com.naver.ads.NasLogger
import com.naver.ads.util.Validate
import com.naver.gfpsdk.AdParam
import com.naver.gfpsdk.EventTrackingStatType
import com.naver.gfpsdk.GfpBannerAdSize
import com.naver.gfpsdk.GfpNativeAdOptions
import com.naver.gfpsdk.GfpSdk
import com.naver.gfpsdk.internal.AdSize as RequestSize

import java.math.BigInteger
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Locale

internal object DfpUtils {

    private val LOG_TAG = DfpUtils::class.java.simpleName

    /**
     * Keys read from sdkRequestInfo by getAdUnitId; bidPriceKey is the custom-targeting key for
     * the bid price.
     */
    private const val networkCodeKey = "NETWORK_CODE"
    private const val adUnitCodeKey = "AD_UNIT_CODE"
    private const val bidPriceKey = "gfp_bp"

    /**
     * Page URLs longer than this are dropped, not truncated.
     */
    private const val maxContentUrlLength = 512

    /**
     * Starts false, so the first request made while muteAudio is true goes through MobileAds
     * initialization.
     */
    @VisibleForTesting
    internal var lastVideoMuted = false

    @JvmStatic
    internal fun getTestDeviceId(context: Context): String? {
        // A missing MD5 algorithm is retried once before giving up
        for (attempt in 0..1) {
            val androidId = Settings.Secure.getString(
                context.contentResolver,
                "android_id"
            )
            if (androidId.isBlank()) {
                return null
            }
            try {
                val digest = MessageDigest.getInstance("MD5")
                digest.update(androidId.toByteArray())
                // The MD5 digest, read as an unsigned BigInteger, is printed as 32 upper-case hex
                // digits, zero-padded on the left.
                return String.format(
                    Locale.US, "%032X", BigInteger(1, digest.digest())
                )
            } catch (ignored: NoSuchAlgorithmException) {

            }
        }
        return null
    }

    @JvmStatic
    @CheckResult
    internal fun getAdUnitId(sdkRequestInfo: Map<String, String>): String {
        val networkCode: String = Validate.checkStringNotBlank(
            sdkRequestInfo[networkCodeKey],
            "Network code is blank."
        )
        val adUnitCode = Validate.checkStringNotBlank(
            sdkRequestInfo[adUnitCodeKey],
            "Ad unit code is blank."
        )
        // Joins the two codes into the Ad Manager path form /network/unit.
        return "/$networkCode/$adUnitCode"
    }

    @JvmStatic
    @CheckResult
    internal fun getNativeAdOptions(nativeAdOptions: GfpNativeAdOptions): NativeAdOptions {
        // Maps GFP placement codes onto Google's AdChoices positions
        val googleOption = when (nativeAdOptions.adChoicesPlacement) {
            // Placement 1 and any value not listed fall through to the else branch, top right.
            0 -> NativeAdOptions.ADCHOICES_TOP_LEFT
            2 -> NativeAdOptions.ADCHOICES_BOTTOM_LEFT
            3 -> NativeAdOptions.ADCHOICES_BOTTOM_RIGHT
            else -> NativeAdOptions.ADCHOICES_TOP_RIGHT
        }

        return NativeAdOptions.Builder()
            .setAdChoicesPlacement(googleOption)
            .build()
    }

    @JvmStatic
    @CheckResult
    internal fun getAdSizes(sizes: List<RequestSize>): Array<AdSize> {
        // Each size the AdSize constructor rejects is logged and dropped; the remaining list must
        // be non-empty before it becomes an array.
        return sizes.mapNotNull { size ->
            runCatching { AdSize(size.width, size.height) }
                .onFailure { NasLogger.w(LOG_TAG, "invalid size ${it.message}") }
                .getOrNull()
        }.let { Validate.checkCollectionNotEmpty(it, "Request sizes") }
            .toTypedArray()
    }

    @JvmStatic
    internal fun removeScrollBarInWebView(layout: ViewGroup?) {
        if (layout == null) return

        val size = layout.childCount
        for (i in 0 until size) {
            val child = layout.getChildAt(i)
            // Only the first WebView at each level has its scroll bars disabled; the break skips
            // its later siblings, while groups before it are searched recursively.
            if (child is WebView) {
                child.isHorizontalScrollBarEnabled = false
                child.isVerticalScrollBarEnabled = false
                break
            }
            if (child is ViewGroup) {
                removeScrollBarInWebView(child)
            }
        }
    }

    @JvmStatic
    @CheckResult
    internal fun isTestMode(): Boolean {
        // Missing provider options, or options of another type, count as not in test mode.
        return (GfpSdk.getSdkProperties()
            .findProviderOptions(ProviderType.DFP) as? DfpProviderOptions)
            ?.isTestMode ?: false
    }

    @JvmStatic
    @CheckResult
    internal fun getAdManagerAdRequest(
        context: Context,
        adParam: AdParam,
        bidPrice: String,
        randomNumber: Int
    ): AdManagerAdRequest {
        val builder = AdManagerAdRequest.Builder()

        // Starts from the current global configuration and is written back with
        // setRequestConfiguration, so the change applies to every later request.
        val requestConfiguration = MobileAds.getRequestConfiguration().toBuilder()

        if (isTestMode()) {
            // Also registers this device's hashed ID, which may be null, beside the emulator ID
            // and a fixed ID.
            requestConfiguration.setTestDeviceIds(
                listOf(
                    AdRequest.DEVICE_ID_EMULATOR,
                    getTestDeviceId(context),
                    "2D9FC242F46E4789C8098C32C784E52D"
                )
            )
        }
        // A failure while setting consent tags is logged and skipped, so the request is still
        // built.
        try {
            requestConfiguration
                .setTagForChildDirectedTreatment(childDirectedTreatment)
                .setTagForUnderAgeOfConsent(underAge)
        } catch (throwable: Throwable) {
            NasLogger.w(LOG_TAG, "Fail to set consent information. Due to ${throwable.message}")
        }
        MobileAds.setRequestConfiguration(requestConfiguration.build())

        // For example, a 600-character page URL is not set as the content URL at all.
        adParam.getCurrentPageUrl(false)
            ?.takeIf { it.isNotBlank() && it.length <= maxContentUrlLength }
            ?.let { builder.setContentUrl(it) }

        // Keywords
        adParam.keywords.forEach { keyword ->
            builder.addKeyword(keyword)
        }

        if (bidPrice.isNotBlank()) {
            builder.addCustomTargeting(bidPriceKey, bidPrice)
        }

        // Only positive numbers are sent, so the -1 default and zero are both left out.
        if (randomNumber > 0) {
            builder.addCustomTargeting("gfp_no", randomNumber.toString())
        }

        // Custom targeting attribute
        adParam.customParam.forEach { (key, value) ->
            builder.addCustomTargeting(key, value)
        }
        return builder.build()
    }

    @JvmStatic
    internal fun getStatType(adError: AdError): EventTrackingStatType {
        return when {
            // Only Google's no-fill code maps to NO_FILL; every other code becomes ERROR.
            adError.code == AdRequest.ERROR_CODE_NO_FILL -> EventTrackingStatType.NO_FILL
            else -> EventTrackingStatType.ERROR
        }
    }

    @JvmStatic
    internal fun getBannerAdSize(adManagerAdView: AdManagerAdView?): GfpBannerAdSize? {
        // A null view, or a view without a size, yields null.
        val size = adManagerAdView?.adSize
        return if (size != null)
            GfpBannerAdSize(size.width, size.height)
        else
            null
    }

    @JvmStatic
    @Synchronized
    fun setVideoMuted(context: Context, block: () -> Unit) {
        // Runs under the object lock; when the cache matches the current muteAudio, the block runs
        // at once on the calling thread.
        if (lastVideoMuted == GfpSdk.getSdkProperties().muteAudio) {
            block()
        } else {
            // Otherwise the block waits for the MobileAds.initialize completion, which applies the
            // new mute state first.
            lastVideoMuted = GfpSdk.getSdkProperties().muteAudio
            MobileAds.initialize(
                context
            ) {
                MobileAds.setAppMuted(lastVideoMuted)
                block()
            }
        }
    }

    @get:VisibleForTesting
    internal val childDirectedTreatment: Int
        get() {
            // The nullable user property is tri-state: true, false, or null for unspecified.
            return when (val childDirectedTreatment =
                GfpSdk.getUserProperties().tagForChildDirectedTreatment) {
                true -> RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE
                false -> RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_FALSE
                else -> RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_UNSPECIFIED
            }
        }

    @get:VisibleForTesting
    internal val underAge: Int
        get() {
            // Uses the same mapping as childDirectedTreatment, with null left unspecified.
            return when (val underAge = GfpSdk.getUserProperties().tagForUnderAgeOfConsent) {
                true -> RequestConfiguration.TAG_FOR_UNDER_AGE_OF_CONSENT_TRUE
                false -> RequestConfiguration.TAG_FOR_UNDER_AGE_OF_CONSENT_FALSE
                else -> RequestConfiguration.TAG_FOR_UNDER_AGE_OF_CONSENT_UNSPECIFIED
            }
        }
}
