/*
 * Fits a full-screen video ad into the rewarded-ad mediation flow. doRequestAd loads a
 * FullScreenAd asynchronously, makes this adapter its error and event listener, and builds two
 * broadcast receivers keyed by a channel id created on each load. showAd registers those receivers
 * on the caller's activity, registers the ad under the channel id and starts FullScreenActivity
 * with that id, so the activity and the adapter meet only through broadcasts and that channel. Ad
 * events become base-class callbacks, and completion starts server reward verification. Close,
 * error and destroy all run releaseActivity, which tears down the ad, receivers and channel and
 * broadcasts a close; showAd needs a successful load first.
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
import com.naver.gfpsdk.GfpRewardItem
import com.naver.gfpsdk.NdaRewardCallbackBroadcastReceiver
import com.naver.gfpsdk.NdaRewardCallbackListener
import com.naver.gfpsdk.internal.VideoAdCommonParam
import com.naver.gfpsdk.internal.AdFormat
import com.naver.gfpsdk.internal.EventTracker
import com.naver.gfpsdk.internal.OmidManager
import com.naver.gfpsdk.internal.AdType
import com.naver.gfpsdk.internal.AdNetwork
import com.naver.gfpsdk.internal.PickedAd
import com.naver.gfpsdk.internal.mediation.nativead.AdErrorListener
import com.naver.gfpsdk.internal.mediation.nativead.FullScreenBroadcastReceiver
import com.naver.gfpsdk.internal.mediation.nativead.FullScreenEventListener
import com.naver.gfpsdk.internal.mediation.nativead.NdaEvent
import com.naver.gfpsdk.internal.mediation.nda.fullscreen.FullScreenActivity
import com.naver.gfpsdk.internal.mediation.nda.fullscreen.FullScreenAd
import java.lang.ref.WeakReference

@Provider(
    renderType = [AdNetwork.NDA_VIDEO],
    creativeType = [AdFormat.VIDEO],
    productType = AdType.REWARDED,
)
class NdaRewardedAdapter(
    context: Context,
    adParam: AdParam,
    ad: PickedAd,
    eventReporter: EventTracker,
    extraParameter: Bundle,
) : GfpRewardedAdAdapter(context, adParam, ad, eventReporter, extraParameter), NdaEvent.Listener,
    AdErrorListener, NdaRewardCallbackListener {

    /**
     * Set only when a load succeeds; isLoaded reports whether it is non-null, and showAd
     * dereferences it with !!.
     */
    @VisibleForTesting
    internal var fullScreenAd: FullScreenAd? = null

    /**
     * Forwards the full-screen activity's configuration, visibility and destroy events to
     * fullScreenAd; registered on the activity in showAd and unregistered in releaseActivity.
     */
    @VisibleForTesting
    internal var receiver: FullScreenBroadcastReceiver? = null

    /**
     * Takes reward-callback retry and cancel on the same channel id and routes them to
     * onNdaRewardCallbackRetry and onNdaRewardCallbackCancel.
     */
    @VisibleForTesting
    internal var rewardCallbackReceiver: NdaRewardCallbackBroadcastReceiver? = null

    /**
     * Empty until a load succeeds, then "<millis>_<hashCode>", for example "1000_42"; the intent
     * extra, the channel registry and the close broadcast all use this one value.
     */
    @VisibleForTesting
    internal var receiveChannelId: String = ""

    /**
     * Held weakly so the adapter does not keep the activity alive; it is used only to unregister
     * the receivers later.
     */
    @VisibleForTesting
    internal var activityRef: WeakReference<Activity>? = null

    /**
     * Limiting the intent to this app's package keeps the broadcast inside the app, and the extra
     * names the channel whose full-screen ad should close.
     */
    private fun sendCloseBroadcast() {
        Intent("com.naver.gfpsdk.nda.fullscreen.close").apply {
            putExtra("GFP_FULL_SCREEN_AD_KEY", receiveChannelId)
            `package` = context.packageName
            context.sendBroadcast(this)
        }
    }

    override fun shouldCaptureViewForDebugger(): Boolean {
        return GfpAdDebugger.isEnabled()
    }

    /**
     * The completion callback can run after this method returns, so adRequested is reported once
     * the request is issued, not once it finishes.
     */
    override fun doRequestAd() {
        OmidManager.activate(context)

        val omidPartnerVersion = VideoAdCommonParam.fromBundle(extraParameters)
        val option = FullScreenAd.FullScreenAdOption(
            isRewardAd = true,
            videoAdCommonParam = omidPartnerVersion,
            interstitialInfo = null
        )
        FullScreenAd.requestFullScreenAd(adInfo, option, adCallId).addCompleteCallback {
            // A null result makes checkNotNull throw; runCatching turns that into a failure,
            // reported below as LOAD_PARAM_ERROR.
            val result = runCatching {
                Validate.checkNotNull(it.result)
            }
            if (result.isSuccess) {
                val loadedAd = result.getOrThrow()
                fullScreenAd = loadedAd
                loadedAd.setAdErrorListener(this@NdaRewardedAdapter)
                loadedAd.setAdEventListener(this@NdaRewardedAdapter)
                receiveChannelId = "${System.currentTimeMillis()}_${loadedAd.hashCode()}"
                receiver = FullScreenBroadcastReceiver(
                    object : FullScreenEventListener {
                        override fun onConfigurationChanged(newConfig: Configuration?) {
                            NasLogger.i(TAG, "onConfigurationChanged")
                            val ad = fullScreenAd
                            if (newConfig != null && ad != null) {
                                ad.applyConfiguration(newConfig)
                            }
                        }

                        override fun onAdDestroyed() {
                            NasLogger.i(TAG, "onAdDestroyed")
                            fullScreenAd?.release()
                        }

                        override fun onAdReadyToStart() {
                            NasLogger.i(TAG, "onAdReadyToStart")
                        }

                        override fun onAdHidden() {
                            NasLogger.i(TAG, "onAdHidden")
                            fullScreenAd?.pause()
                        }

                        override fun onAdShown() {
                            NasLogger.i(TAG, "onAdShown")
                            fullScreenAd?.resume()
                        }
                    },
                    receiveChannelId
                )
                // Retry and cancel of the reward callback arrive on the same channel id.
                rewardCallbackReceiver = NdaRewardCallbackBroadcastReceiver(this@NdaRewardedAdapter, receiveChannelId)
                // Called only after the listeners, channel id and both receivers are set, so a
                // showAd that follows sees a complete state.
                adLoaded()
            }
            result.exceptionOrNull()?.let { cause ->
                adError(
                    GfpError.invoke(
                        GfpErrorType.LOAD_PARAM_ERROR,
                        "GFP_FAILED_TO_RESOLVE",
                        cause.message
                    )
                )
            }
        }
        adRequested()
    }

    override fun isLoaded(): Boolean {
        return fullScreenAd != null
    }

    /**
     * A positive expireTimeMillis is used as it is; zero or a negative value falls back to
     * INVALID_EXPIRE_TIME.
     */
    override fun getExpirationDelay(): Long {
        return if (adInfo.expireTimeMillis > 0) {
            adInfo.expireTimeMillis
        } else {
            INVALID_EXPIRE_TIME
        }
    }

    override fun isAdInvalidated(): Boolean {
        // True only when a positive expiry delay exists and the base class has flagged expiration;
        // ads without an expiry never count as invalidated.
        val isExpired = getExpirationDelay() > 0 && isAdExpiration.get()
        return isExpired
    }

    @SuppressLint("UnspecifiedRegisterReceiverFlag")
    override fun showAd(activity: Activity?): Boolean {
        // When the base class refuses to show, nothing is registered and no error is raised here.
        if (!super.showAd(activity)) {
            return false
        }
        val currentActivity = activity ?: run {
            adError(
                GfpError.invoke(
                    GfpErrorType.REWARDED_RENDERING_ERROR,
                    "GFP_INTERNAL_ERROR",
                    "Null activity."
                )
            )
            return false
        }
        // A destroyed activity is reported with the same error as a null one.
        val activityFinal = if (!currentActivity.isDestroyed) currentActivity else {
            adError(
                GfpError.invoke(
                    GfpErrorType.REWARDED_RENDERING_ERROR,
                    "GFP_INTERNAL_ERROR",
                    "Null activity."
                )
            )
            return false
        }
        activityRef = WeakReference(currentActivity)
        // Any exception while registering or launching gives REWARDED_RENDERING_ERROR with the
        // exception's message, or "Failed to show", and makes showAd return false.
        val result = runCatching {
            val orientation = DeviceUtils.getActivityInfoOrientation(activityFinal)
            // The flag overload exists from Android 13; RECEIVER_NOT_EXPORTED stops other apps
            // from sending to this receiver.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                activityFinal.registerReceiver(
                    receiver,
                    receiver?.intentFilter,
                    Context.RECEIVER_NOT_EXPORTED
                )
            } else {
                activityFinal.registerReceiver(
                    receiver,
                    receiver?.intentFilter,
                )
            }
            rewardCallbackReceiver?.let { NdaRewardCallbackBroadcastReceiver.registerReceiver(activityFinal, it) }
            val intent = FullScreenActivity.newIntent(activityFinal).apply {
                putExtra(
                    "gfp_receive_channel_id",
                    receiveChannelId
                )
                orientation?.let { putExtra("gfp_orientation", it) }
                adCallId
                    ?.let { putExtra("gfp_ad_call_id", it) }
            }
            // Registered before the activity starts, under the id the intent carries; if no ad was
            // loaded, !! throws and the error path above handles it.
            FullScreenAd.registerChannel(
                receiveChannelId,
                fullScreenAd!!,
                getClickHandler()
            )
            FullScreenActivity.startFullScreenActivity(
                currentActivity,
                intent
            )
        }
        result.exceptionOrNull()?.let { cause ->
            adError(
                GfpError.invoke(
                    GfpErrorType.REWARDED_RENDERING_ERROR,
                    "GFP_INTERNAL_ERROR",
                    cause.message ?: "Failed to show"
                )
            )
        }
        return result.isSuccess
    }

    override fun destroy() {
        super.destroy()
        releaseActivity()
    }

    @VisibleForTesting
    internal fun releaseActivity() = try {
        runCatching {
            fullScreenAd?.release()
            fullScreenAd?.destroy()
        }
        runCatching {
            activityRef?.get()?.unregisterReceiver(receiver)
        }
        runCatching {
            activityRef?.get()?.unregisterReceiver(rewardCallbackReceiver)
        }
        // These two calls are outside runCatching; an exception from them is only logged by the
        // catch below.
        FullScreenAd.removeChannel(receiveChannelId)
        sendCloseBroadcast()
    } catch (exception: Exception) {
        NasLogger.w(TAG, "Failed to finish activity successfully. (errorMessage: ${exception.message})")
    } finally {
        activityRef?.clear()
        activityRef = null
    }

    /**
     * The three verification outcomes are passed straight to the renderer so the full-screen UI
     * can react; with no ad or renderer they are ignored.
     */
    override fun onSuccessServerRewardVerification() {
        NasLogger.d(TAG, "onSuccessServerRewardVerification")
        fullScreenAd?.getFullScreenRenderer()?.onSuccessServerRewardVerification()
    }

    override fun onFailedServerRewardVerification(error: GfpError) {
        NasLogger.d(TAG, "onFailedServerRewardVerification(error: $error)")
        fullScreenAd?.getFullScreenRenderer()?.onFailedServerRewardVerification(error)
    }

    override fun onReceiveErrorServerRewardVerification() {
        NasLogger.d(TAG, "onReceiveErrorServerRewardVerification")
        fullScreenAd?.getFullScreenRenderer()?.onReceiveErrorServerRewardVerification()
    }

    /**
     * Only tells the renderer the ad closed; the adapter's own cleanup waits for the
     * FULL_SCREEN_AD_CLOSED event.
     */
    override fun requestToClose() {
        fullScreenAd?.getFullScreenRenderer()?.notifyAdClosed()
    }

    /** Asks the server again to verify the reward. */
    override fun onNdaRewardCallbackRetry() {
        // Runs the same verification request that the completion event starts.
        requestAdVerification()
    }

    /** Drops the verification requests still running. */
    override fun onNdaRewardCallbackCancel() {
        // Cleared after cancelling so that a later verification does not reuse a cancelled source.
        verificationTokenSource?.cancel()
        verificationTokenSource = null
    }

    override fun onAdError(error: GfpError) {
        NasLogger.w(
            TAG,
            "onAdError errorCode: %d, errorSubCode: %s, errorMessage: %s",
            error.errorType.errorCode,
            error.errorSubCode,
            error.errorMessage
        )
        // The error is reported before teardown, which then releases the ad and the receivers.
        adError(error)
        releaseActivity()
    }

    override fun onAdEvent(adEvent: NdaEvent) {
        when (adEvent.type) {
            NdaEvent.EventType.AD_CLICKED -> adClicked()

            NdaEvent.EventType.FULL_SCREEN_AD_IMPRESSION -> adViewableImpression()

            NdaEvent.EventType.FULL_SCREEN_AD_START -> adStarted()

            NdaEvent.EventType.FULL_SCREEN_AD_COMPLETE -> {
                // Verification is requested before the completion is reported with the fixed
                // DEF_REWARD.
                requestAdVerification()
                adCompleted(DEF_REWARD)
            }

            NdaEvent.EventType.FULL_SCREEN_AD_CLOSED -> {
                // The elapsed time must arrive as a String of digits, for example "15000" gives
                // 15000; when it is absent, INVALID_ELAPSED_TIME is passed on instead.
                val elapsedTime = adEvent.data["elapsed_time"]
                val duration = if (elapsedTime != null) {
                    (elapsedTime as String).toLong()
                } else {
                    INVALID_ELAPSED_TIME
                }
                // The close is reported before teardown, so base-class listeners hear of it while
                // the ad still exists.
                adClosed(duration)
                releaseActivity()
            }

            else -> NasLogger.d(TAG, "Do not handle event: ${adEvent.type.name}")
        }
    }

    companion object {

        private const val TAG = "NdaRewardedAdapter"

        @VisibleForTesting
        internal val DEF_REWARD = GfpRewardItem("NDA", 1)
        const val KEY_REWARD_GRANT = "reward_grant"
        const val KEY_SHOW_CLOSE_BUTTON = "show_close_button"
        const val KEY_PREVENT_LEAVE = "prevent_leave"
        const val KEY_REWARD_CALLBACK_EXIST = "exist_reward_callback"
    }
}
