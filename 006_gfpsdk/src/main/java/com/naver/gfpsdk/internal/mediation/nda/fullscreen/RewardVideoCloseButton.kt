package com.naver.gfpsdk.internal.mediation.nda.fullscreen

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.core.view.isVisible
import com.naver.gfpsdk.internal.LoadState
import com.naver.gfpsdk.mediation.nda.R
import kotlin.math.ceil

/**
 * The top corner button of a rewarded video and of its end card: a text that counts down to the
 * reward and then tells the reward status, and a close icon. Once the reward is earned (or has
 * failed) the text takes the reward click listener.
 */
internal class RewardVideoCloseButton @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    private val rewardText: TextView

    private val closeIcon: ImageView

    private var rewardClickListener: OnClickListener? = null

    /** True once a reward status has replaced the countdown; later progress leaves the text alone. */
    private var rewardStatusShown = false

    /** True while the shown status lets the text take the reward click listener. */
    private var rewardClickEnabled = false

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        inflate(context, R.layout.gfp__ad__reward_video_close_button, this)
        rewardText = findViewById(R.id.gfp__ad__reward_video_reward_text)
        closeIcon = findViewById(R.id.gfp__ad__reward_video_close_icon)
    }

    /** The text on screen (empty while it is hidden), read into the accessibility descriptions. */
    val visibleText: String
        get() = if (rewardText.isVisible) rewardText.text.toString() else ""

    fun setCloseClickListener(clickListener: OnClickListener) {
        closeIcon.setOnClickListener(clickListener)
    }

    fun setRewardClickListener(clickListener: OnClickListener) {
        rewardClickListener = clickListener
        if (rewardClickEnabled) {
            rewardText.setOnClickListener(clickListener)
        }
    }

    /** Shows the close icon or not, and the seconds left until the reward. */
    fun applyCloseState(shouldShowCloseButton: Boolean, durationSeconds: Long) {
        closeIcon.isVisible = shouldShowCloseButton
        showCountdown(durationSeconds)
    }

    /**
     * Counts down to the skip offset when it lies inside the ad, else to the end; seconds are
     * rounded up, so 9.2 s left shows 10.
     */
    fun updateRewardCountdown(currentTimeMillis: Long, durationTimeMillis: Long, skipOffsetMillis: Long) {
        if (rewardStatusShown) {
            return
        }
        val targetMillis = if (skipOffsetMillis in 1..durationTimeMillis) skipOffsetMillis else durationTimeMillis
        showCountdown(ceil((targetMillis - currentTimeMillis).coerceAtLeast(0L) / 1000.0).toLong())
    }

    fun updateRewardStatus(rewardStatus: LoadState, hasRewardCallback: Boolean, showCloseButton: Boolean) {
        when (rewardStatus) {
            LoadState.SUCCESS -> showRewardText(true, hasRewardCallback)
            LoadState.WAIT -> showRewardWait(true, showCloseButton)
            LoadState.FAIL -> showRewardFailed(true)
            LoadState.IDLE -> Unit
        }
    }

    /** Fades the button in after [startingDelay] ms, or hides it at once. */
    fun updateVisibility(isVisible: Boolean, startingDelay: Long) {
        animate().cancel()
        if (isVisible) {
            alpha = 0f
            visibility = VISIBLE
            animate().alpha(1f).setStartDelay(startingDelay).setDuration(FADE_DURATION_MILLIS).start()
        } else {
            visibility = GONE
        }
    }

    /** The reward is earned; with a reward callback, the server has confirmed it. */
    fun showRewardText(animate: Boolean, hasRewardCallback: Boolean = false, showAnimation: Boolean = true) {
        val textRes = if (hasRewardCallback) {
            R.string.gfp__ad__reward_video_reward_verified_text
        } else {
            R.string.gfp__ad__reward_video_reward_text
        }
        showRewardStatus(textRes, animate && showAnimation, clickable = true)
        closeIcon.isVisible = true
    }

    fun showRewardFailed(animate: Boolean) {
        showRewardStatus(R.string.gfp__ad__reward_video_reward_failed_text, animate, clickable = true)
        closeIcon.isVisible = true
    }

    /** The reward waits for the server's verification. */
    fun showRewardWait(animate: Boolean, closeVisible: Boolean) {
        showRewardStatus(R.string.gfp__ad__reward_video_reward_wait_text, animate, clickable = false)
        closeIcon.isVisible = closeVisible
    }

    private fun showCountdown(remainingSeconds: Long) {
        // With nothing left to count, the text is left as it is until a status replaces it.
        if (remainingSeconds <= 0L) {
            return
        }
        rewardText.visibility = VISIBLE
        rewardText.text = resources.getString(R.string.gfp__ad__reward_video_count_text, remainingSeconds)
    }

    private fun showRewardStatus(@StringRes textRes: Int, animate: Boolean, clickable: Boolean) {
        rewardStatusShown = true
        rewardClickEnabled = clickable
        rewardText.visibility = VISIBLE
        rewardText.text = resources.getString(textRes)
        if (clickable) {
            rewardText.setOnClickListener(rewardClickListener)
        } else {
            rewardText.setOnClickListener(null)
            rewardText.isClickable = false
        }
        rewardText.animate().cancel()
        if (animate) {
            rewardText.alpha = 0f
            rewardText.animate().alpha(1f).setDuration(FADE_DURATION_MILLIS).start()
        } else {
            rewardText.alpha = 1f
        }
    }

    private companion object {
        const val FADE_DURATION_MILLIS = 300L
    }
}
