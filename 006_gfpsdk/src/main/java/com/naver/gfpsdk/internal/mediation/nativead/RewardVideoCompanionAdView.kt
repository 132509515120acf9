/*
 * Shows the companion screen after a rewarded video: a close button plus a reward message whose
 * form depends on the reward status. A status may arrive through onRewardStatusChanged before or
 * after onShown. It is always stored, but it is pushed to the button view only once the view is
 * shown, so onShown must render whatever status was stored earlier. onShown also reads the reward
 * settings from the request extra and records whether the close button is visible, so later
 * updates keep that choice.
 */
package com.naver.gfpsdk.internal.mediation.nativead

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Configuration
import android.view.LayoutInflater
import android.widget.FrameLayout
import androidx.annotation.VisibleForTesting
import com.naver.ads.video.player.CompanionAdSlot
import com.naver.ads.video.vast.ResolvedCompanion
import com.naver.gfpsdk.internal.LoadState as RewardStatus
import com.naver.gfpsdk.internal.mediation.nda.fullscreen.BaseCompanionAdView
import com.naver.gfpsdk.internal.mediation.nda.fullscreen.RewardVideoCloseButton
import com.naver.gfpsdk.mediation.nda.R

@SuppressLint("ViewConstructor")
internal class RewardVideoCompanionAdView @JvmOverloads constructor(
    context: Context,
    companionAdSlot: CompanionAdSlot,
    preSelectedCompanion: ResolvedCompanion? = null,
    companionCreatives: List<ResolvedCompanion> = emptyList()
) : BaseCompanionAdView<RewardVideoCloseButton>(
    context,
    companionAdSlot,
    preSelectedCompanion,
    companionCreatives
), RewardStatusListener {

    /**
     * Reward grant read from the request extra in onShown; it stays 0 when there is no extra.
     */
    @VisibleForTesting
    internal var rewardGrant: Long = 0

    /**
     * Latest status from onRewardStatusChanged, kept so that onShown can render a status that
     * arrived before showing.
     */
    @VisibleForTesting
    internal var rewardStatus = RewardStatus.IDLE

    /**
     * Set in onShown and passed to later updates, so that a status change does not undo the
     * close-button choice.
     */
    private var closeButtonVisible = false

    override fun createView(): RewardVideoCloseButton {
        LayoutInflater.from(context).inflate(R.layout.gfp__ad__reward_video_companion, this)
        return findViewById(R.id.gfp__ad__reward_video_close_button)
    }

    override fun onShown() {
        val hasRewardCallback = videoAdsRequest?.extra
            ?.getBoolean("exist_reward_callback") == true
        rewardGrant = videoAdsRequest?.extra?.getLong("reward_grant") ?: 0

        // the reward grant counts as reached when less than 50ms remain
        val isRewardGrantExpired = rewardGrant > 0 && rewardGrant - currentTimeMillis < 50L
        // Without an extra the close button stays visible; with one, the show_close_button flag
        // decides.
        val hideCloseButton = videoAdsRequest?.extra?.let { extra ->
            !extra.getBoolean("show_close_button")
        } ?: false
        closeButtonVisible = !hideCloseButton
        if (!hideCloseButton) {
            view.updateVisibility(isVisible = true, startingDelay = 1L)
        }

        // SUCCESS and FAIL each have their own message. Any other status shows plain reward text
        // when no reward callback exists, and otherwise a waiting state that also needs the
        // close-button visibility.
        when (rewardStatus) {
            RewardStatus.SUCCESS -> view.showRewardText(
                !isRewardGrantExpired,
                hasRewardCallback,
            )
            RewardStatus.FAIL -> view.showRewardFailed(!isRewardGrantExpired)
            else -> if (!hasRewardCallback) {
                view.showRewardText(!isRewardGrantExpired, showAnimation = false)
            } else {
                view.showRewardWait(!isRewardGrantExpired, closeButtonVisible)
            }
        }
    }

    override fun setCloseListener(listener: () -> Unit) {
        view.setCloseClickListener { listener() }
    }

    /**
     * Joins the companion description string and the button's visible text with a space, so the
     * spoken text follows the current message.
     */
    override fun getCompanionContentDescription(): String? {
        return buildString {
            append(resources?.getString(R.string.gfp__ad__fullscreen_companion_ad_desc))
            append(' ')
            append(view.visibleText)
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration?) {
        super.onConfigurationChanged(newConfig)
        // If the layout params are not FrameLayout params, the cast throws, runCatching swallows
        // it and the layout is not requested. Only the right margin is reset from the dimension
        // resource.
        runCatching {
            (view.layoutParams as FrameLayout.LayoutParams).run {
                val margin = context.resources.getDimensionPixelSize(
                    R.dimen.gfp__ad__fullscreen_video_button_horizontal_margin
                )
                setMargins(leftMargin, topMargin, margin, bottomMargin)
            }
        }.onSuccess {
            requestLayout()
        }
    }

    override fun onRewardStatusChanged(rewardStatus: RewardStatus, hasRewardCallback: Boolean) {
        this.rewardStatus = rewardStatus
        // Before onShown the status is only stored; onShown renders it from rewardStatus.
        if (shown) {
            view.updateRewardStatus(rewardStatus, hasRewardCallback, closeButtonVisible)
        }
    }
}
