/*
 * Loads a native normal ad for the NDA_NATIVE_NORMAL render type and turns it into the SDK's
 * native ad callbacks. doRequestAd activates OMID and starts an async resolve tied to a
 * cancellation token. When the resolve completes, the resulting NativeNormalAd is stored, gets
 * this adapter as its error and event listener, and is handed to NdaNativeNormalApi.prepare.
 * Resolve failures become LOAD_ERROR. Later events from the ad are mapped to base-class callbacks
 * while the stored ad is non-null. destroy cancels the token and releases the stored ad.
 */
package com.naver.gfpsdk.mediation

import android.content.Context
import android.os.Bundle
import com.naver.ads.NasLogger
import com.naver.ads.deferred.CancellationTokenSource
import com.naver.ads.deferred.RuntimeExecutionException
import com.naver.ads.util.ExceptionUtils
import com.naver.ads.util.Validate
import com.naver.gfpsdk.AdParam
import com.naver.gfpsdk.GfpAdDebugger
import com.naver.gfpsdk.GfpError
import com.naver.gfpsdk.GfpErrorType
import com.naver.gfpsdk.internal.VideoAdCommonParam
import com.naver.gfpsdk.internal.AdFormat
import com.naver.gfpsdk.internal.EventTracker
import com.naver.gfpsdk.internal.OmidManager
import com.naver.gfpsdk.internal.AdNetwork
import com.naver.gfpsdk.internal.PickedAd
import com.naver.gfpsdk.internal.mediation.nativead.AdErrorListener
import com.naver.gfpsdk.internal.mediation.nativead.NativeNormalAd
import com.naver.gfpsdk.internal.mediation.nativead.NdaEvent
import com.naver.gfpsdk.internal.mediation.nativead.ResolveException

@Provider(
    renderType = [AdNetwork.NDA_NATIVE_NORMAL],
    creativeType = [AdFormat.NATIVE],
)
internal class NdaNativeNormalAdapter(
    context: Context,
    adParam: AdParam,
    ad: PickedAd,
    eventReporter: EventTracker,
    extraParameters: Bundle,
) : GfpNativeAdAdapter(context, adParam, ad, eventReporter, extraParameters), NdaEvent.Listener, AdErrorListener {

    /**
     * Its token goes to resolveAsync, and destroy cancels it, so a resolve still running when the
     * adapter is destroyed can be abandoned.
     */
    private val cancellationTokenSource = CancellationTokenSource()

    /**
     * Stays null until a resolve succeeds and becomes null again after destroy, so the ad?. calls
     * below do nothing in those windows.
     */
    private var ad: NativeNormalAd? = null

    override fun doRequestAd() {
        // OMID is activated before loading because the resolved ad later fires OMID impressions in
        // adViewableImpression.
        OmidManager.activate(context)
        loadAd()
    }

    override fun destroy() {
        super.destroy()
        // The token is cancelled first, then the resolved ad is released and cleared, so any later
        // listener callback finds no ad.
        cancellationTokenSource.cancel()
        ad?.destroy()
        ad = null
    }

    override fun hasAdditionalImpressionEvents(): Boolean {
        return true
    }

    override fun shouldCaptureViewForDebugger(): Boolean {
        return GfpAdDebugger.isEnabled()
    }

    /**
     * A 1px impression from the ad is reported to the base class as the rendered impression.
     */
    override fun onImpress1px() {
        adRenderedImpression()
    }

    override fun adViewableImpression() {
        super.adViewableImpression()
        // The OMID impression is sent only after the base class has recorded the viewable
        // impression, and only if an ad was resolved.
        ad?.invokeOmidImpression()
    }

    override fun onAdError(error: GfpError) {
        val errorCode = error.errorType.errorCode
        val errorSubCode = error.errorSubCode
        val errorMessage = error.errorMessage
        NasLogger.w(TAG, "onAdError errorCode: %d, errorSubCode: %s, errorMessage: %s", errorCode, errorSubCode, errorMessage)
        adError(error)
        // The error is reported first, and then visibility tracking stops because the ad will not
        // show further.
        ad?.finishTrackingVisibility()
    }

    override fun onAdEvent(adEvent: NdaEvent) {
        when (adEvent.type) {
            NdaEvent.EventType.AD_CLICKED -> {
                adClicked()
            }
            NdaEvent.EventType.AD_SLOT_CLICKED -> {
                // A slot click whose event data has no slotIndex is dropped without any callback.
                adEvent.data["slotIndex"]?.let { slotIndex ->
                    adSlotClicked(slotIndex.toInt())
                }
            }
            NdaEvent.EventType.AD_MUTED -> {
                adMuted()
                // A muted ad also stops visibility tracking, as it does on an error.
                ad?.finishTrackingVisibility()
            }
            NdaEvent.EventType.PRIVACY_CLICKED -> {
                privacyClicked()
            }
            NdaEvent.EventType.LAZY_RENDER_MEDIA_FAILED -> {
                lazyRenderMediaFailed()
            }
            else -> {
                // Any other event type is only logged at debug level.
                NasLogger.d(TAG, "Do not handle event: " + adEvent.type.name)
            }
        }
    }

    private fun loadAd() {
        NativeNormalAd.resolveAsync(
            context,
            adInfo,
            nativeAdOptions,
            autoPlayConfig,
            VideoAdCommonParam.fromBundle(extraParameters),
            diskCacheMode,
            adCallId,
            cancellationTokenSource.token
        ).addCompleteCallback { deferred ->
            try {
                // A null result is turned into an exception, so it follows the same catch path as
                // a failed resolve.
                val nativeNormalAd = Validate.checkNotNull(deferred.result)
                ad = nativeNormalAd
                // Both listeners are attached before prepare, so events the ad raises after the
                // API is prepared reach this adapter.
                nativeNormalAd.setAdErrorListener(this)
                nativeNormalAd.setAdEventListener(this)
                // The adapter is the callback, so prepare reports back through onPrepared or
                // onApiError.
                NdaNativeNormalApi.prepare(nativeAdOptions, nativeNormalAd, getClickHandler(), this)
            } catch (e: Exception) {
                // The failure is unwrapped from RuntimeExecutionException so that the real cause's
                // type and message are checked.
                val unwrapped = ExceptionUtils.unwrapException(e, RuntimeExecutionException::class.java)
                // Use the resolver's own sub code when it reported one.
                var errorSubCode = "GFP_FAILED_TO_RESOLVE"
                if (unwrapped is ResolveException) {
                    errorSubCode = unwrapped.errorSubType
                }
                // For example, a ResolveException with errorSubType X gives LOAD_ERROR with sub
                // code X. A null result from checkNotNull gives LOAD_ERROR with
                // GFP_FAILED_TO_RESOLVE and that exception's message.
                adError(GfpError(GfpErrorType.LOAD_ERROR, errorSubCode, unwrapped.message))
            }
        }

        // The request is reported as soon as the complete callback is registered. It does not wait
        // for the resolve to finish.
        adRequested()
    }

    companion object {
        private val TAG: String = NdaNativeNormalAdapter::class.java.simpleName
    }
}
