/*
 * Adapts an NDA full-screen video ad to the interstitial adapter contract. doRequestAd requests a
 * FullScreenAd, keeps it, makes this adapter its error and event listener, and builds a broadcast
 * receiver keyed by a per-load channel id. showAd then registers that receiver on the caller's
 * activity, registers the ad under the same channel id and launches FullScreenActivity with that
 * id. Lifecycle broadcasts drive resume, pause, release and configuration of the ad.
 * releaseActivity tears this down on destroy, on any ad error and on the closed event, so showAd
 * only works after a successful load.
 */
package com.naver.gfpsdk.mediation

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import androidx.annotation.VisibleForTesting
import com.naver.ads.NasLogger
import com.naver.ads.util.DeviceUtils
import com.naver.ads.util.Validate
import com.naver.gfpsdk.AdParam
import com.naver.gfpsdk.GfpAdDebugger
import com.naver.gfpsdk.GfpError
import com.naver.gfpsdk.GfpErrorType
import com.naver.gfpsdk.internal.AdInfo
import com.naver.gfpsdk.internal.VideoAdCommonParam
import com.naver.gfpsdk.internal.AdFormat
import com.naver.gfpsdk.internal.EventTracker
import com.naver.gfpsdk.internal.OmidManager
import com.naver.gfpsdk.internal.PickedAd
import com.naver.gfpsdk.internal.AdType
import com.naver.gfpsdk.internal.AdNetwork
import com.naver.gfpsdk.internal.mediation.nativead.AdErrorListener
import com.naver.gfpsdk.internal.mediation.nativead.FullScreenBroadcastReceiver
import com.naver.gfpsdk.internal.mediation.nativead.FullScreenEventListener
import com.naver.gfpsdk.internal.mediation.nativead.NdaEvent
import com.naver.gfpsdk.internal.mediation.nativead.NdaEvent.EventType
import com.naver.gfpsdk.internal.mediation.nda.fullscreen.FullScreenActivity
import com.naver.gfpsdk.internal.mediation.nda.fullscreen.FullScreenAd
import com.naver.gfpsdk.internal.mediation.nda.fullscreen.FullScreenAd.FullScreenAdOption
import java.lang.ref.WeakReference

@Provider(
    renderType = [AdNetwork.NDA_VIDEO],
    creativeType = [AdFormat.VIDEO],
    productType = AdType.INTERSTITIAL
)
internal class NdaInterstitialAdapter(
    context: Context,
    adParam: AdParam,
    ad: PickedAd,
    eventReporter: EventTracker,
    extraParameter: Bundle
) : GfpInterstitialAdAdapter(context, adParam, ad, eventReporter, extraParameter), NdaEvent.Listener, AdErrorListener {
    /**
     * Delegating to a Full Screen Ad instance's specified methods.
     */
    @VisibleForTesting
    internal var fullScreenAd: FullScreenAd? = null

    /**
     * Managing Full Screen lifecycle by Broadcast.
     */
    @VisibleForTesting
    internal var receiver: FullScreenBroadcastReceiver? = null

    /**
     * Set in doRequestAd; the same value keys the receiver, the registered channel, the activity
     * intent and the close broadcast, so all four must agree. It stays empty until a load
     * succeeds.
     */
    @VisibleForTesting
    internal var receiveChannelId: String = ""

    /**
     * An activity reference of showing full screen ad.
     */
    @VisibleForTesting
    internal var activityRef: WeakReference<Activity>? = null

    /**
     * Views are captured for the debugger only while GfpAdDebugger is enabled.
     */
    override fun shouldCaptureViewForDebugger(): Boolean {
        return GfpAdDebugger.isEnabled()
    }

    override fun doRequestAd() {
        OmidManager.activate(context)
        val nativeAdOption = VideoAdCommonParam.fromBundle(extraParameters)
        val adOption = FullScreenAdOption(
            isRewardAd = false,
            videoAdCommonParam = nativeAdOption,
            interstitialInfo = adInfo.interstitialInfo
        )
        // A result that is null or not a FullScreenAd throws inside runCatching and is reported as
        // a LOAD_PARAM_ERROR instead of a load.
        FullScreenAd.requestFullScreenAd(adInfo, adOption, adCallId)
            .addCompleteCallback { callback ->
                runCatching { Validate.checkNotNull(callback.result) as FullScreenAd }
                    .onSuccess { fullScreenAd ->
                        this.fullScreenAd = fullScreenAd
                        // Listeners are attached before adLoaded, so errors and events from the ad
                        // reach onAdError and onAdEvent.
                        fullScreenAd.setAdErrorListener(this)
                        fullScreenAd.setAdEventListener(this)
                        // The id is millis, underscore, hash code; a load at 1000 ms of an ad
                        // hashing to 42 gives "1000_42".
                        receiveChannelId = "${System.currentTimeMillis()}_${fullScreenAd.hashCode()}"
                        val callback: FullScreenEventListener = object : FullScreenEventListener {
                            override fun onAdReadyToStart() {
                                NasLogger.i(TAG, "onAdReadyToStart")
                            }
                            override fun onAdShown() {
                                NasLogger.i(TAG, "onAdShown")
                                // These callbacks read the adapter's current fullScreenAd field
                                // when they fire, not the local value captured at load.
                                this@NdaInterstitialAdapter.fullScreenAd?.resume()
                            }

                            override fun onAdHidden() {
                                NasLogger.i(TAG, "onAdHidden")
                                this@NdaInterstitialAdapter.fullScreenAd?.pause()
                            }

                            override fun onAdDestroyed() {
                                NasLogger.i(TAG, "onAdDestroyed")
                                this@NdaInterstitialAdapter.fullScreenAd?.release()
                            }

                            override fun onConfigurationChanged(newConfig: Configuration?) {
                                NasLogger.i(TAG, "onConfigurationChanged")
                                // A null configuration is ignored rather than applied.
                                if (newConfig != null) {
                                    this@NdaInterstitialAdapter.fullScreenAd?.applyConfiguration(newConfig)
                                }
                            }
                        }
                        // The receiver exists only after a successful load; showAd passes it to
                        // registerReceiver.
                        receiver = FullScreenBroadcastReceiver(callback, receiveChannelId)
                        // From here isLoaded is true, because fullScreenAd has just been set.
                        adLoaded()
                    }
                    .onFailure { t ->
                        adError(GfpError(GfpErrorType.LOAD_PARAM_ERROR, "GFP_FAILED_TO_RESOLVE", t.message))
                    }
                return@addCompleteCallback
            }
        adRequested()
    }

    override fun isLoaded(): Boolean =
        fullScreenAd != null

    // GfpInterstitialAdAdapter's properties and functions

    /**
     * @return value of millisecond
     */
    override fun getExpirationDelay(): Long =
        if (adInfo.expireTimeMillis > 0L) {
            // A positive expireTimeMillis is used as is; zero or a negative value falls back to
            // INVALID_EXPIRE_TIME.
            adInfo.expireTimeMillis
        } else INVALID_EXPIRE_TIME.toLong()

    /**
     * Indicates whether this ad is expired.
     */
    override fun isAdInvalidated(): Boolean {
            // The expiration flag is consulted only for a positive delay; otherwise the ad is
            // never reported as invalidated.
            if (getExpirationDelay() > 0L) {
                return isAdExpiration.get()
            }
            return false }

    /**
     * Show full screen ad.
     *
     * @param activity : a context for launching a full screen activity.
     * @return Returns true if `Fullscreen Ad` is shown, false otherwise.
     */
    @SuppressLint("UnspecifiedRegisterReceiverFlag")
    override fun showAd(activity: Activity): Boolean {
        // If the superclass check fails, nothing is registered or launched.
        return if (!super.showAd(activity)) {
            false
        } else {
            // A destroyed activity is handled like a null one and reported as "Null activity."
            val safeActivity = if (activity.isDestroyed) null else activity
            if (safeActivity != null) {
                // The activity is held weakly, so the adapter does not keep it alive;
                // releaseActivity later uses it to unregister the receiver from the same activity.
                activityRef = WeakReference(safeActivity)
                val runCatchingSafeActivity = runCatching {
                    val orientation = DeviceUtils.getActivityInfoOrientation(safeActivity)
                    // On API 33 and above the receiver is registered as not exported.
                    if (Build.VERSION.SDK_INT >= 33) {
                        safeActivity.registerReceiver(
                            receiver,
                            receiver?.intentFilter,
                            Context.RECEIVER_NOT_EXPORTED
                        )
                    } else {
                        safeActivity.registerReceiver(receiver, receiver?.intentFilter)
                    }
                    // The intent carries the channel id, plus the orientation and ad call id when
                    // they are not null.
                    val intent = FullScreenActivity.newIntent(safeActivity).apply {
                        putExtra("gfp_receive_channel_id", receiveChannelId)
                        orientation?.let { putExtra("gfp_orientation", it.toInt()) }
                        adCallId?.let { putExtra("gfp_ad_call_id", it) }
                    }
                    // The channel is registered before the activity starts. If no ad is loaded,
                    // fullScreenAd!! throws, runCatching catches it, and it is reported as a
                    // rendering error.
                    FullScreenAd.registerChannel(receiveChannelId, fullScreenAd!!, getClickHandler())
                    FullScreenActivity.startFullScreenActivity(safeActivity, intent)
                }.onFailure {
                    adError(
                        GfpError(
                            GfpErrorType.INTERSTITIAL_RENDERING_ERROR,
                            "GFP_INTERNAL_ERROR",
                            it.message ?: "Failed to show"
                        )
                    )
                }
                // True only if every step in the block above completed without throwing.
                runCatchingSafeActivity.isSuccess
            } else {
                adError(
                    GfpError(
                        GfpErrorType.INTERSTITIAL_RENDERING_ERROR,
                        "GFP_INTERNAL_ERROR",
                        "Null activity."
                    )
                )
                false
            }
        }
    }

    /**
     * GFP SDK calls this method when the ad is destroyed.
     */
    override fun destroy() {
        super.destroy()
        // Full-screen teardown follows the superclass cleanup.
        releaseActivity()
    }

    @VisibleForTesting
    internal fun releaseActivity() {
        // Failures in release or destroy are swallowed so that the rest of the teardown still
        // runs.
        runCatching {
            fullScreenAd?.release()
            fullScreenAd?.destroy()
        }

        try {
            // Unregistering is skipped if the activity has been collected, and its failures are
            // swallowed, for example when the receiver was never registered.
            runCatching {
                activityRef?.get()?.let { activity ->
                    activity.unregisterReceiver(receiver)
                }
            }
            // Channel removal and the close broadcast use the same id as showAd. An exception here
            // is only logged.
            FullScreenAd.removeChannel(receiveChannelId)
            sendCloseBroadcast()
        } catch (e: Exception) {
            NasLogger.w(
                TAG,
                "Failed to finish activity successfully. (errorMessage: ${e.message})"
            )
        } finally {
            // The activity reference is dropped whether or not the steps above succeeded.
            activityRef?.clear()
            activityRef = null
        }
    }

    /**
     * The broadcast is limited to this app's package and tagged with the current channel id.
     */
    fun sendCloseBroadcast() {
        val intent = Intent("com.naver.gfpsdk.nda.fullscreen.close").apply {
            putExtra("GFP_FULL_SCREEN_AD_KEY", receiveChannelId)
            `package` = context.packageName
        }
        context.sendBroadcast(intent)
    }

    // AdErrorListener's functions
    override fun onAdError(error: GfpError) {
        NasLogger.w(
            TAG,
            "onAdError errorCode: %d, errorSubCode: %s, errorMessage: %s",
            error.errorType.errorCode,
            error.errorSubCode,
            error.errorMessage
        )
        // The error is reported first, then all full-screen resources are released.
        adError(error)
        releaseActivity()
    }

    // AdEventListener's functions
    override fun onAdEvent(adEvent: NdaEvent) {
        // Events map to the adapter callbacks. Completion is ignored, and unlisted types are only
        // logged.
        when (adEvent.type) {
            EventType.AD_CLICKED -> adClicked()
            EventType.FULL_SCREEN_AD_IMPRESSION -> adViewableImpression()
            EventType.FULL_SCREEN_AD_START -> adStarted()
            EventType.FULL_SCREEN_AD_COMPLETE -> {}
            EventType.FULL_SCREEN_AD_CLOSED -> {
                val data = adEvent.data
                // elapsed_time is read as a string and parsed; "1500" gives 1500. A missing value
                // gives INVALID_ELAPSED_TIME.
                val elapsedTime = data["elapsed_time"] as String?
                val elapsedVideoTime = elapsedTime?.toLong() ?: INVALID_ELAPSED_TIME
                adClosed(elapsedVideoTime)
                // Closing also runs the full teardown, so a closed ad cannot be shown again.
                releaseActivity()
            }
            else -> NasLogger.d(TAG, "Do not handle event: ${adEvent.type.name}")
        }
    }

    companion object {
        private const val TAG = "NdaInterstitialAdapter"

        private const val KEY_SKIP_MIN = "skipMin"
        private const val KEY_SKIP_AFTER = "skipAfter"
    }

}
