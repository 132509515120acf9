/*
 * Full-screen reward video overlay that inflates its controls and reads reward settings from the
 * ad request extras when an ad is bound. It then drives a close button whose reward countdown
 * follows playback progress. Reward status arrives through RewardStatusListener and is stored, so
 * that close and skip taps can be sent to an optional leave-prevention dialog unless the reward
 * has failed. setupViews has to run before the other overrides, because closeButton is lateinit
 * and is assigned there.
 */
package com.naver.gfpsdk.internal.mediation.nativead

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityNodeInfo
import androidx.annotation.VisibleForTesting
import com.naver.ads.NasLogger
import com.naver.ads.video.VideoAdsRequest
import com.naver.ads.video.player.PlayerEvent
import com.naver.ads.video.vast.ResolvedAd
import com.naver.gfpsdk.internal.LoadState as RewardStatus
import com.naver.gfpsdk.internal.mediation.nda.fullscreen.AbstractFullScreenVideoView
import com.naver.gfpsdk.internal.mediation.nda.fullscreen.RewardVideoCloseButton
import com.naver.gfpsdk.mediation.nda.R
import kotlin.math.ceil

internal class RewardVideoAdViewGroup(
    context: Context
) : AbstractFullScreenVideoView(context), RewardStatusListener {

    private lateinit var closeButton: RewardVideoCloseButton

    @VisibleForTesting
    var showCloseButton: Boolean = true

    @VisibleForTesting
    var preventLeaveDialog: FullscreenDialog? = null

    /**
     * Null until the first onRewardStatusChanged; null is not FAIL, so the dialog can still
     * intercept taps before any status arrives.
     */
    private var rewardStatus: RewardStatus? = null

    private lateinit var companionClickLayer: View

    override fun setupViews() {
        LayoutInflater.from(context).inflate(R.layout.gfp__ad__reward_video_overlay, this)
        muteControlButton = findViewById(R.id.gfp__ad__reward_video_mute_control_button)
        closeButton = findViewById(R.id.gfp__ad__reward_video_close_button)
        timeBar = findViewById(R.id.gfp__ad__reward_video_time_bar)
        ctaButton = findViewById(R.id.gfp__ad__reward_video_cta_button)
        adChoice = findViewById(R.id.gfp__ad__reward_video_privacy_icon)
        companionClickLayer = findViewById(R.id.gfp__ad__reward_video_dimmed_layer)
    }

    override fun bindAd(trackingProvider: ResolvedAd, adsRequest: VideoAdsRequest) {
        closeButton.setCloseClickListener { onCloseClicked() }
        closeButton.setRewardClickListener { onSkipClicked() }

        // With no extras the reward grant, and so the skip offset, is 0.
        val rewardGrant = adsRequest.extra?.getLong("reward_grant") ?: 0L
        skipOffsetMillis = rewardGrant

        // A null extras object gives null != false, which keeps the close button shown.
        showCloseButton = adsRequest.extra?.getBoolean("show_close_button") != false
        // Only an explicit true enables the leave-prevention dialog.
        val preventLeave = adsRequest.extra?.getBoolean("prevent_leave") == true
        // An unknown linear duration counts as 0.
        var durationMillis = getLinearDuration(trackingProvider) ?: 0L
        // The countdown ends at the skip offset when it comes before the end of the ad.
        if (skipOffsetMillis in 1..durationMillis) {
            durationMillis = skipOffsetMillis
        }
        // Seconds round up. A skip offset of 10000 in a 30000 ms ad gives 10, and a 15500 ms ad
        // with no offset gives 16. An offset of 0 never matches 1..duration.
        closeButton.applyCloseState(shouldShowCloseButton = showCloseButton, durationSeconds = ceil(durationMillis / 1000.0).toLong())
        if (preventLeave) {
            // The dialog needs an Activity; with any other context it is not created, and taps
            // close the ad directly.
            val activity = context as? Activity
            if (activity != null) {
                val dialog = FullscreenDialog(activity)
                dialog.setOnCloseClickListener { onDialogCloseClicked(dialog) }
                preventLeaveDialog = dialog
            } else {
                NasLogger.w("RewardVideoAdViewGroup", "Could not create dialog due to empty activity")
            }
        }
    }

    override fun updateProgress(currentTimeMillis: Long, durationTimeMillis: Long) {
        // Each tick is forwarded together with the skip offset set in bindAd.
        closeButton.updateRewardCountdown(currentTimeMillis, durationTimeMillis, skipOffsetMillis)
    }

    override fun hideCompanionComponents() {
        closeButton.visibility = View.GONE
        // Clearing the dialog here means later close or skip taps no longer show it.
        preventLeaveDialog = null
    }

    override fun onInitializeAccessibilityNodeInfo(nodeInfo: AccessibilityNodeInfo?) {
        super.onInitializeAccessibilityNodeInfo(nodeInfo)
        // The spoken text joins the reward ad description and the close button's current visible
        // text with a space.
        nodeInfo?.contentDescription = "${resources.getString(R.string.gfp__ad__reward_video_reward_ad_desc)} ${closeButton.visibleText}"
    }

    override fun onConfigurationChanged(newConfig: Configuration?) {
        super.onConfigurationChanged(newConfig)
        // Margins are reloaded from dimension resources, which can resolve to other values under
        // the new configuration. A layout params object that is not MarginLayoutParams stops the
        // remaining updates and skips requestLayout.
        runCatching {
            (ctaButton.layoutParams as ViewGroup.MarginLayoutParams).apply {
                setMargins(
                    context.resources.getDimensionPixelSize(R.dimen.gfp__ad__fullscreen_video_cta_button_left_margin),
                    topMargin,
                    rightMargin,
                    bottomMargin
                )
            }
            (muteControlButton.layoutParams as ViewGroup.MarginLayoutParams).apply {
                setMargins(
                    context.resources.getDimensionPixelSize(R.dimen.gfp__ad__fullscreen_video_button_horizontal_margin),
                    topMargin,
                    rightMargin,
                    bottomMargin
                )
            }
            (closeButton.layoutParams as ViewGroup.MarginLayoutParams).apply {
                setMargins(
                    leftMargin,
                    topMargin,
                    context.resources.getDimensionPixelSize(R.dimen.gfp__ad__fullscreen_video_button_horizontal_margin),
                    bottomMargin
                )
            }
        }.onSuccess {
            requestLayout()
        }
    }

    private fun onCloseClicked() {
        // While a dialog exists and the reward has not failed, the tap shows the dialog instead of
        // closing.
        if (rewardStatus != RewardStatus.FAIL && preventLeaveDialog != null) {
            preventLeaveDialog?.show()
            return
        }

        dispatchEvent(PlayerEvent.Close)
    }

    private fun onSkipClicked() {
        if (rewardStatus != RewardStatus.FAIL && preventLeaveDialog != null) {
            preventLeaveDialog?.show()
            return
        }

        // When a companion is shown, skip runs the disappear animation with a Skip event;
        // otherwise it dispatches Close.
        if (isCompanionShown()) {
            runDisappearComponentsAnimation(PlayerEvent.Skip)
        } else {
            dispatchEvent(PlayerEvent.Close)
        }
    }

    private fun onDialogCloseClicked(dialog: FullscreenDialog) {
        dialog.dismiss()
        dispatchEvent(PlayerEvent.Close)
    }

    override fun onRewardStatusChanged(rewardStatus: RewardStatus, hasRewardCallback: Boolean) {
        // The stored status gates the dialog in both click handlers.
        this.rewardStatus = rewardStatus
        closeButton.updateRewardStatus(rewardStatus, hasRewardCallback, showCloseButton)
    }
}
