/*
 * Loads a native simple ad and relays its result and later events to the base adapter. doRequestAd
 * starts NativeSimpleAd.create asynchronously and reports the request at once. When the Deferred
 * completes, handleLoadResult stores the ad, registers this adapter as its error, event and
 * expandable listener, records the resolve result and hands the ad to NdaNativeSimpleApi.prepare
 * with this adapter as callback. Any failure becomes a LOAD_ERROR, and destroy cancels a pending
 * load and releases the ad.
 */
package com.naver.gfpsdk.mediation

import android.content.Context
import android.os.Bundle

import com.naver.ads.NasLogger
import com.naver.ads.deferred.CancellationTokenSource
import com.naver.ads.deferred.Deferred
import com.naver.ads.deferred.RuntimeExecutionException
import com.naver.ads.util.ExceptionUtils
import com.naver.ads.util.Validate
import com.naver.gfpsdk.AdParam
import com.naver.gfpsdk.ExpandableAdEvent
import com.naver.gfpsdk.GfpAdDebugger
import com.naver.gfpsdk.GfpError
import com.naver.gfpsdk.GfpErrorType
import com.naver.gfpsdk.internal.VideoAdCommonParam
import com.naver.gfpsdk.internal.AdFormat
import com.naver.gfpsdk.internal.EventTracker
import com.naver.gfpsdk.internal.AdNetwork
import com.naver.gfpsdk.internal.PickedAd
import com.naver.gfpsdk.internal.mediation.nativead.AdErrorListener
import com.naver.gfpsdk.internal.mediation.nativead.NativeSimpleAd
import com.naver.gfpsdk.internal.mediation.nativead.NdaEvent
import com.naver.gfpsdk.internal.mediation.nativead.ResolveException

/**
 * GfpNativeSimpleAdAdapter implementation for Native SimpleAd mediation.
 */
@Provider(renderType = [AdNetwork.NDA_NATIVE_SIMPLE], creativeType = [AdFormat.NATIVE])
class NdaNativeSimpleAdapter(
    context: Context,
    adParam: AdParam,
    ad: PickedAd,
    eventReporter: EventTracker,
    extraParameters: Bundle
) : GfpNativeSimpleAdAdapter(context, adParam, ad, eventReporter, extraParameters), NdaEvent.Listener,
    AdErrorListener, ExpandableAdEvent.ExpandableAdEventListener {

    /**
     * Its token goes to NativeSimpleAd.create and it is cancelled in destroy, so a load still in
     * flight when the adapter is destroyed is signalled to stop.
     */
    private val cancellationTokenSource = CancellationTokenSource()

    /**
     * Null until a load succeeds and again after destroy.
     */
    private var nativeSimpleAd: NativeSimpleAd? = null

    override fun doRequestAd() {
        loadNativeSimpleAd()
    }

    fun loadNativeSimpleAd() {
        // Video-related options come from the extraParameters bundle given at construction.
        val adOptions = VideoAdCommonParam.fromBundle(extraParameters)
        NativeSimpleAd.create(
            context,
            adInfo,
            nativeSimpleAdOptions,
            autoPlayConfig,
            adOptions,
            diskCacheMode,
            adCallId,
            cancellationTokenSource.token
        ).addCompleteCallback({ result -> handleLoadResult(result) })
        // Called right after the load is scheduled, before its outcome is known; success or
        // failure is reported later from handleLoadResult.
        adRequested()
    }

    private fun handleLoadResult(result: Deferred<NativeSimpleAd>) {
        try {
            // A failed Deferred surfaces here as an exception, and checkNotNull also throws on a
            // null result, so both paths end in the catch below.
            nativeSimpleAd = Validate.checkNotNull(result.result)
            nativeSimpleAd?.apply {
                setAdErrorListener(this@NdaNativeSimpleAdapter)
                setAdEventListener(this@NdaNativeSimpleAdapter)
                setExpandableAdEventListener(this@NdaNativeSimpleAdapter)
            }
            // Stored before prepare so the resolve result is already recorded when the prepared
            // API is reported.
            adResolveResult = nativeSimpleAd?.resolveResult
            // prepare answers through this adapter's onPrepared or onApiError.
            NdaNativeSimpleApi.prepare(nativeSimpleAdOptions, nativeSimpleAd, getClickHandler(), this)
        } catch (e: Exception) {
            // Strips the RuntimeExecutionException wrapper so a ResolveException from the loader
            // can be recognised by type.
            val exception = ExceptionUtils.unwrapException(e, RuntimeExecutionException::class.java)
            // Default sub code; only a ResolveException replaces it, e.g. one whose errorSubType
            // is X yields LOAD_ERROR with sub code X and its resolve result, while any other
            // exception yields "GFP_FAILED_TO_RESOLVE".
            var errorSubCode = "GFP_FAILED_TO_RESOLVE"
            if (exception is ResolveException) {
                adResolveResult = exception.resolveResult
                errorSubCode = exception.errorSubType
            }
            adError(
                GfpError.invoke(
                    GfpErrorType.LOAD_ERROR,
                    errorSubCode,
                    exception.message
                )
            )
        }

    }

    /**
     * Runs the base teardown, then cancels any pending load, then destroys and drops the ad so it
     * is not reused.
     */
    override fun destroy() {
        super.destroy()
        cancellationTokenSource.cancel()
        nativeSimpleAd?.destroy()
        nativeSimpleAd = null
    }

    override fun hasAdditionalImpressionEvents(): Boolean {
        return true
    }

    override fun shouldCaptureViewForDebugger(): Boolean {
        return GfpAdDebugger.isEnabled()
    }

    /**
     * The ad's 1px impression is reported as the rendered impression.
     */
    override fun onImpress1px() {
        adRenderedImpression()
    }

    override fun onStartTrackingView() {
        startTrackingView()
    }

    override fun onAdError(error: GfpError) {
        NasLogger.w(
            LOG_TAG,
            "onAdError errorCode: %d, errorSubCode: %s, errorMessage: %s",
            error.errorType.errorCode,
            error.errorSubCode,
            error.errorMessage
        )
        adError(error)
    }

    override fun onAdEvent(adEvent: NdaEvent) {
        // Only these four event types are forwarded; any other type is logged at debug level and
        // dropped.
        when (adEvent.type) {
            NdaEvent.EventType.AD_CLICKED -> adClicked()
            NdaEvent.EventType.AD_MUTED -> adMuted()
            NdaEvent.EventType.PRIVACY_CLICKED -> privacyClicked()
            NdaEvent.EventType.LAZY_RENDER_MEDIA_FAILED -> lazyRenderMediaFailed()
            else -> NasLogger.d(LOG_TAG, "Do not handle event: " + adEvent.type.name)
        }
    }

    override fun onExpandableAdEvent(event: ExpandableAdEvent) {
        expandableAdEventFired(event)
    }

    companion object {
        private val LOG_TAG: String = NdaNativeSimpleAdapter::class.java.simpleName
    }
}
