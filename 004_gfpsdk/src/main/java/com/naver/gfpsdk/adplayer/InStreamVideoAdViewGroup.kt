/*
 * Draws the control overlay for an in-stream linear video ad: a play/pause toggle over a dimmed
 * layer, a position/duration readout and time bar, a skip countdown or skip button, a detail
 * button, AdChoices, icon texts, search-keyword chips and an optional ad count view. initialize
 * reads the resolved ad and request extras into skip, icon, click and AdChoices state, builds the
 * child views and starts the keyword fade-in. Each internalUpdate then stores the latest progress,
 * picks Show or Hide for the playback controls from the state change and a 3 second timer, and
 * calls updateComponents to refresh texts, skip state, icon visibility and margins. Taps, layout
 * width changes and orientation changes go back through the same paths, and an orientation change
 * inflates the layout again and rebinds every view.
 */
package com.naver.gfpsdk.adplayer

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.content.res.Configuration
import android.os.SystemClock
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TextView

import androidx.annotation.VisibleForTesting
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.children

import com.naver.ads.ui.CtaTextView
import com.naver.ads.util.ClickHandler
import com.naver.ads.video.VideoAdState
import com.naver.ads.video.VideoAdsRenderingOptions
import com.naver.ads.video.VideoAdsRequest
import com.naver.ads.video.VideoProgressUpdate
import com.naver.ads.video.player.IconEvent
import com.naver.ads.video.player.PlaybackButtonVisibleState
import com.naver.ads.video.player.PlayerEvent
import com.naver.ads.video.player.ResolvedAdViewGroup
import com.naver.ads.video.player.VideoTimeBar
import com.naver.ads.video.vast.IconDisplayInfo
import com.naver.ads.video.vast.ResolvedAd
import com.naver.ads.video.vast.ResolvedAdChoices
import com.naver.ads.video.vast.ResolvedLinear
import com.naver.gfpsdk.ContentType
import com.naver.gfpsdk.GfpAdChoicesView
import com.naver.gfpsdk.LinearAdType
import com.naver.gfpsdk.VastApiFrameworkType
import com.naver.gfpsdk.internal.adplayer.SearchKeywordTextView
import com.naver.gfpsdk.internal.TrackerSender
import com.naver.gfpsdk.internal.VideoAdCommonParam

import java.text.MessageFormat
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.ceil
import kotlin.math.floor

/**
 * Works as the view group and as its own click listener, so a tap anywhere on the overlay that no
 * child consumes toggles the playback controls through onClick.
 */
internal class InStreamVideoAdViewGroup(context: Context) : ResolvedAdViewGroup(context), View.OnClickListener {

    /**
     * The ad count view is handed over after construction, so the constructor never sees it; it is
     * attached later by setAdCountView, from internalUpdate or onConfigurationChanged.
     */
    internal class Factory(private val adCountView: View?) : ResolvedAdViewGroup.Factory {
        override fun create(context: Context): ResolvedAdViewGroup {
            return InStreamVideoAdViewGroup(context).also {
                it.savedAdCountView = adCountView
            }
        }
    }

    private lateinit var dimmedLayer: View
    @VisibleForTesting
    internal lateinit var playControlButton: ImageButton
    private lateinit var currentPositionText: TextView
    private lateinit var durationText: TextView
    private lateinit var timeBar: VideoTimeBar
    private lateinit var electionButton: CtaTextView
    private lateinit var adCountViewArea: FrameLayout
    @VisibleForTesting
    internal lateinit var ctaButton: CtaTextView
    private lateinit var skipText: TextView
    @VisibleForTesting
    internal lateinit var skipButton: CtaTextView
    private lateinit var durationDelimiter: TextView
    @VisibleForTesting
    internal lateinit var adChoice: GfpAdChoicesView
    private lateinit var keywordContainer: ViewGroup
    @VisibleForTesting
    internal lateinit var iconDisplayText: TextView
    @VisibleForTesting
    internal lateinit var adNoticeText: TextView

    /**
     * Appended to each keyword's text to form the keyword view's content description.
     */
    private val searchKeywordActionDescription: String
    @VisibleForTesting
    internal val playActionDescription: String
    @VisibleForTesting
    internal val pauseActionDescription: String

    /**
     * Set once any keyword's fade-in ends or the keyword set is cancelled; until then
     * showToggleComponents and hideToggleComponents leave the keyword views alone. initialize
     * resets it to false.
     */
    private var keywordAnimationsCompleted = false
    /**
     * Compared with the new configuration in onConfigurationChanged so the layout is inflated
     * again only when the orientation really changes.
     */
    private var orientation = Configuration.ORIENTATION_PORTRAIT

    /**
     * Moves only from BEFORE_SKIP to AFTER_SKIP during playback; every other value is fixed by
     * initialize and stays put.
     */
    @VisibleForTesting
    internal var skipStatus: SkipStatus = SkipStatus.NOT_SKIPPABLE
    /**
     * Skip point in milliseconds from the ad start, or null when the ad cannot be skipped; see
     * getSkipOffset.
     */
    private var skipOffset: Long? = null
    private var linearAdType: LinearAdType? = null
    @VisibleForTesting
    internal var hideProgressInfo = false

    /**
     * Non-null only while the keyword AnimatorSet started by playSearchKeywordAnimations has not
     * ended; its end listener clears it.
     */
    private var keywordAnimatorSet: AnimatorSet? = null

    /**
     * Filled in initialize from the icons of the linear creatives and read on every progress
     * update to show or hide the icon texts.
     */
    @VisibleForTesting
    internal val updateIconList: MutableList<IconDisplayInfo> = mutableListOf()

    private var clickHandler: ClickHandler? = null
    private var adChoices: ResolvedAdChoices? = null
    /**
     * Holds only updates whose current time is positive, so the layout listener, inflateViews and
     * onConfigurationChanged replay a real position.
     */
    @VisibleForTesting
    internal var lastProgressUpdate: VideoProgressUpdate? = null

    /**
     * True when no creative has a non-blank click-through URL, in which case the detail button is
     * hidden and gets no listener.
     */
    @VisibleForTesting
    internal var isGoneCtaButton = false
    /**
     * Mirrors the play control's selected state: true means the ad is playing, so the button
     * offers pause. It starts true because the ad is expected to start playing.
     */
    @VisibleForTesting
    internal var isPlayControlSelected: AtomicBoolean = AtomicBoolean(true)

    /**
     * Color applied by updateSkipText to the counter digits inside the skip message.
     */
    private val skipCounterColor = ResourcesCompat.getColor(resources, R.color.gfp__ad__skip_counter, null)

    /**
     * Assigning any value, even the same one, runs showToggleComponents or hideToggleComponents
     * before the field is stored; Show carries the uptime from which the 3 second auto-hide in
     * internalUpdate counts.
     */
    @VisibleForTesting
    internal var playbackButtonVisibleState: PlaybackButtonVisibleState = PlaybackButtonVisibleState.Hide
        set(value) {
            when (value) {
                is PlaybackButtonVisibleState.Show -> showToggleComponents()
                else -> hideToggleComponents()
            }
            field = value
        }

    /**
     * Kept so the view can be attached again after an orientation change inflates the layout from
     * scratch.
     */
    internal var savedAdCountView: View? = null
    private var muted: Boolean = false

    /**
     * Property initializers run in declaration order before this block, so lastProgressUpdate is
     * still null here and inflateViews skips its replay at construction.
     */
    init {
        inflateViews()
        isFocusable = true

        searchKeywordActionDescription = this.context.getString(R.string.gfp__ad__neonplayer_search_kwd_action_desc)
        playActionDescription = context.getString(R.string.gfp__ad__neonplayer_ads_play_action_desc)
        pauseActionDescription = context.getString(R.string.gfp__ad__neonplayer_ads_pause_action_desc)

        setOnClickListener(this)
        this.contentDescription = resources.getString(R.string.gfp__ad__neonplayer_ads_desc)
        // Only width changes matter: keyword container width and visibility and the AdChoices
        // margin depend on measuredWidth, so the last real progress update is applied again.
        // NOT_READY is skipped because it holds no real position.
        addOnLayoutChangeListener { v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
            if (right - left != oldRight - oldLeft) {
                lastProgressUpdate?.let {
                    if (it != VideoProgressUpdate.NOT_READY) {
                        updateComponents(it)
                    }
                }
            }
        }
    }

    /**
     * Removes every child before inflating, because onConfigurationChanged calls this again on the
     * same instance and the old overlay must not stay under the new one. Every lateinit view field
     * is assigned here, so no other method may touch them before this runs.
     */
    private fun inflateViews() {
        removeAllViews()
        LayoutInflater.from(context).inflate(R.layout.gfp__ad__instream_overlay, this)
        dimmedLayer = this.findViewById(R.id.gfp__ad__dimmed)
        playControlButton = this.findViewById(R.id.gfp__ad__play_control_button)
        currentPositionText = this.findViewById(R.id.gfp__ad__current_position_text)
        durationText = this.findViewById(R.id.gfp__ad__duration_text)
        timeBar = this.findViewById(R.id.gfp__ad__ad_progress_bar)
        electionButton = this.findViewById(R.id.gfp__ad__ad_election_button)
        ctaButton = this.findViewById(R.id.gfp__ad__ad_more_button)
        skipText = this.findViewById(R.id.gfp__ad__skip_text)
        skipButton = this.findViewById(R.id.gfp__ad__skip_button)
        adChoice = this.findViewById(R.id.gfp__ad__video_choices_view)
        keywordContainer = this.findViewById(R.id.gfp__ad__search_keyword_container)
        iconDisplayText = this.findViewById(R.id.gfp__ad__icon_display_view)
        adNoticeText = this.findViewById(R.id.gfp__ad__ad_notice_text)
        durationDelimiter = this.findViewById(R.id.gfp__ad__duration_delimiter)
        adCountViewArea = this.findViewById(R.id.gfp__ad__ad_count_view_area)

        // After a re-inflation the new views are blank; pushing the last stored progress through
        // update restores the state and position, and the ad count margin is recomputed for the
        // current skip status.
        lastProgressUpdate?.let { progressUpdate ->
            update(lastState, progressUpdate, muted)
            updateAdCountViewMargin()
        }
    }

    /**
     * Runs all collected animators together after a 2 second delay with a decelerating curve; an
     * empty list starts nothing and leaves keywordAnimatorSet untouched.
     */
    private fun playSearchKeywordAnimations(searchKeywordAnimators: ArrayList<Animator>) {
        if (searchKeywordAnimators.isEmpty()) {
            return
        }

        val animatorSet = AnimatorSet()
        animatorSet.playTogether(searchKeywordAnimators)
        animatorSet.interpolator = DecelerateInterpolator()
        animatorSet.startDelay = 2000
        animatorSet.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {
            }

            override fun onAnimationEnd(animation: Animator) {
                keywordAnimatorSet = null
            }

            // On cancel the container is forced fully opaque and marked complete, so the keyword
            // views are not left half-faded by an interrupted fade.
            override fun onAnimationCancel(animation: Animator) {
                keywordAnimationsCompleted = true
                keywordContainer.alpha = 1.0f
            }

            override fun onAnimationRepeat(animation: Animator) {
            }
        })
        animatorSet.start()
        keywordAnimatorSet = animatorSet
    }

    /**
     * Starts fully transparent so the fade-in animators control when the chip appears.
     */
    private fun createSearchKeywordView(searchKeywordText: String): SearchKeywordTextView {
        val searchKeywordView = SearchKeywordTextView(context)
        searchKeywordView.applyDefaultStyle()
        searchKeywordView.text = searchKeywordText
        searchKeywordView.alpha = 0f
        searchKeywordView.contentDescription = searchKeywordText + searchKeywordActionDescription
        return searchKeywordView
    }

    /**
     * containerChildCount is the keyword's stagger index: initIconViews passes the container's
     * child count minus one, so when the container holds one view before any keyword is added, the
     * first keyword gets 0, the second 1, and so on.
     */
    private fun getSearchKeywordTextAnimators(searchKeywordView: View, containerChildCount: Int): List<Animator> {
        val searchKeywordTextAnimators = mutableListOf<Animator>()
        // Index 0 also fades the whole container in and brings the container's first child to 0.8
        // alpha, which happens once per setup.
        if (containerChildCount == 0) {
            // This animators will be executed only for the first search keyword.
            ObjectAnimator.ofFloat(keywordContainer, ALPHA_PROPERTY_NAME, 0.0f, 1.0f).apply {
                duration = ANIMATION_DURATION_MILLIS
                searchKeywordTextAnimators.add(this)
            }
            ObjectAnimator.ofFloat(keywordContainer.getChildAt(0), ALPHA_PROPERTY_NAME, 0f, 0.8f).apply {
                duration = ANIMATION_DURATION_MILLIS
                searchKeywordTextAnimators.add(this)
            }
        }

        // Fade in in 500ms, staggered by the keyword's position in the container.
        ObjectAnimator.ofFloat(searchKeywordView, ALPHA_PROPERTY_NAME, 0f, 1f).apply {
            duration = ANIMATION_DURATION_MILLIS
            // Stagger example: the third keyword has index 2, so its fade and slide start 200 ms
            // into the set, which itself begins after its own 2 second delay.
            val delay = 100L * containerChildCount
            startDelay = delay
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(p0: Animator) {
                }

                override fun onAnimationEnd(p0: Animator) {
                    keywordAnimationsCompleted = true
                }

                // A cancelled fade snaps the chip to its final look so no keyword stays invisible
                // or offset.
                override fun onAnimationCancel(p0: Animator) {
                    searchKeywordView.alpha = 1f
                    searchKeywordView.translationY = 0f
                }

                override fun onAnimationRepeat(p0: Animator) {
                }
            })
            searchKeywordTextAnimators.add(this)

            ObjectAnimator.ofFloat(searchKeywordView, "translationY", 10f, 0f).apply {
                duration = ANIMATION_DURATION_MILLIS
                startDelay = delay
                searchKeywordTextAnimators.add(this)
            }
        }

        // Dim the keyword after 3 sec
        ValueAnimator.ofFloat(0.0f, 0.5f).apply {
            // Animated value goes 0 to 0.5 over 500 ms after a 3000 ms delay;
            // updateSearchKeywordAlpha turns that into view alpha 1 to 0.5 and border alpha 1 to
            // 0.
            duration = ANIMATION_DURATION_MILLIS
            startDelay = KEEP_PLAYBACK_BUTTON_VISIBLE_TIME_MILLIS
            addUpdateListener { valueAnimator ->
                updateSearchKeywordAlpha(searchKeywordView, valueAnimator)
            }
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(p0: Animator) {
                }

                override fun onAnimationEnd(p0: Animator) {
                }

                // Cancel clears the border entirely instead of leaving it partly faded.
                override fun onAnimationCancel(p0: Animator) {
                    if (searchKeywordView is SearchKeywordTextView) {
                        searchKeywordView.setBorderAlpha(0f)
                    }
                }

                override fun onAnimationRepeat(p0: Animator) {
                }
            })
            searchKeywordTextAnimators.add(this)
        }

        return searchKeywordTextAnimators
    }

    /**
     * Resolves the status for the new position, applies visibility and countdown text, and
     * recomputes the ad count margin only on a change, since the margin depends on the status
     * height.
     */
    private fun updateSkipState(position: Long, duration: Long) {
        val resolvedSkipStatus = resolveSkipStatus(position, skipStatus)
        val skipStatusChanged = resolvedSkipStatus != skipStatus
        skipStatus = resolvedSkipStatus
        applySkipStatus(resolvedSkipStatus, position, duration, skipStatusChanged)
        if (skipStatusChanged) {
            updateAdCountViewMargin()
        }
    }

    /**
     * skipStatusChanged is true only on the tick where BEFORE_SKIP turns into AFTER_SKIP.
     */
    private fun applySkipStatus(
        status: SkipStatus,
        position: Long,
        duration: Long,
        skipStatusChanged: Boolean
    ) {
        applySkipButtonVisibility(status)
        when (status) {
            SkipStatus.NOT_SKIPPABLE -> updateNonSkippableCountdown(position, duration)
            SkipStatus.BEFORE_SKIP -> updateSkipCountdown(position)
            SkipStatus.AFTER_SKIP -> {
                // This reads the skip button's visibility after applySkipButtonVisibility has
                // already applied the AFTER_SKIP flags above.
                val shouldAnimateReveal = skipButton.visibility != View.VISIBLE
                if (skipStatusChanged || shouldAnimateReveal) {
                    if (shouldAnimateReveal) {
                        animateSkipButtonReveal()
                    } else {
                        skipButton.alpha = 1f
                    }
                }
            }
            SkipStatus.NOT_SUPPORTED -> Unit
        }
    }

    /**
     * Driven entirely by the enum flags: AFTER_SKIP shows only the button, NOT_SKIPPABLE and
     * BEFORE_SKIP only the text, NOT_SUPPORTED neither.
     */
    private fun applySkipButtonVisibility(status: SkipStatus) {
        skipButton.visibility = if (status.showButton) View.VISIBLE else View.GONE
        skipText.visibility = if (status.showText) View.VISIBLE else View.GONE
    }

    /**
     * A null offset becomes Long.MAX_VALUE so the comparison never switches. The switch fires 500
     * ms early: with an offset of 5000, position 4500 already gives AFTER_SKIP, matching the
     * half-second rounding of the countdown.
     */
    private fun resolveSkipStatus(position: Long, currentSkipStatus: SkipStatus): SkipStatus {
        val skipOffset = skipOffset ?: Long.MAX_VALUE
        if (currentSkipStatus == SkipStatus.BEFORE_SKIP && skipOffset <= position + 500) {
            return SkipStatus.AFTER_SKIP
        }
        return currentSkipStatus
    }

    /**
     * Shows the time left until the ad ends, rounded to the nearest second.
     */
    private fun updateNonSkippableCountdown(position: Long, duration: Long) {
        val remainMillis = duration - position
        val remainSeconds = TimeUnit.MILLISECONDS.toSeconds(remainMillis)
        // Below one full second left nothing is written, so the text keeps its last value.
        // Example: duration 15000 and position 14200 leave 800 ms, 0 seconds, and return here.
        if (remainSeconds <= 0) {
            return
        }
        // Adding 500 before truncating rounds to the nearest second: duration 15000 and position
        // 3200 leave 11800 ms, and 12300 ms truncates to 12, so the counter shows 12.
        val remainMillisForRound = remainMillis + 500
        val remainSecondsForRound = TimeUnit.MILLISECONDS.toSeconds(remainMillisForRound)
        if (remainSecondsForRound > 0) {
            val remainingText = remainSecondsForRound.toString()
            val statusMessage = resources.getString(R.string.gfp__ad__neonplayer_ads_nonskip)
            updateSkipText(remainingText, statusMessage)
        }
    }

    /**
     * Returns without touching the text when there is no skip offset.
     */
    private fun updateSkipCountdown(position: Long) {
        val currentSkipOffset = skipOffset ?: return
        // Rounded and floored at 1: offset 5000 at position 1800 gives 3700 ms, shown as 3; at
        // position 4400 it gives 1100 ms, shown as 1, so 0 never appears before the button.
        val remainingSeconds = TimeUnit.MILLISECONDS.toSeconds(currentSkipOffset - position + 500)
            .coerceAtLeast(1)
            .toString()
        updateSkipText(remainingSeconds, resources.getString(R.string.gfp__ad__neonplayer_ads_skip_seconds))
    }

    /**
     * Fades the skip button in over 400 ms, swapping text for button when it starts and
     * recomputing the ad count margin when it ends or is cancelled, since the button height
     * differs from the text height.
     */
    private fun animateSkipButtonReveal() {
        ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 400
            interpolator = AccelerateInterpolator()
            addUpdateListener { valueAnimator ->
                updateSkipButtonAlpha(this@InStreamVideoAdViewGroup, valueAnimator)
            }
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {
                    skipText.visibility = View.GONE
                    skipButton.visibility = View.VISIBLE
                }

                override fun onAnimationEnd(animation: Animator) {
                    skipButton.alpha = 1f
                    updateAdCountViewMargin()
                }

                override fun onAnimationCancel(animation: Animator) {
                    skipButton.alpha = 1f
                    updateAdCountViewMargin()
                }

                override fun onAnimationRepeat(animation: Animator) {
                }
            })
        }.start()
    }

    /**
     * Keeps the ad count view above the skip area: bottom margin is the two common margins plus
     * the current status height, which is the text height for the countdown states, the button
     * height for AFTER_SKIP and 0 for NOT_SUPPORTED. Does nothing while the area is empty or its
     * params are not FrameLayout params.
     */
    private fun updateAdCountViewMargin() {
        if (adCountViewArea.childCount < 1) {
            return
        }
        val layoutParams = adCountViewArea.layoutParams as? FrameLayout.LayoutParams ?: return
        val textMargin = with(context.resources) {
            getDimensionPixelSize(R.dimen.gfp__ad__text_common_margin_bottom) +
                getDimensionPixelSize(R.dimen.gfp__ad__ad_count_view_margin_bottom)
        }
        layoutParams.bottomMargin = textMargin + skipStatus.getHeight(context)
        adCountViewArea.layoutParams = layoutParams
    }

    /**
     * Event alert icons toggle adNoticeText; every other icon code toggles iconDisplayText.
     */
    private fun updateIconVisibility(currentPosition: Long) {
        updateIconList.forEach {
            var dispatchTargetView: View = iconDisplayText

            if (it.staticResourceCode == IconDisplayInfo.IconStaticResource.NDA_EVENT_ALERT) {
                dispatchTargetView = adNoticeText
            }

            // CreativeView is dispatched only on the hidden-to-visible transition, so an icon
            // reports once per appearance, not on every progress tick.
            if (it.canVisible(currentPosition) && dispatchTargetView.visibility != View.VISIBLE) {
                dispatchTargetView.visibility = View.VISIBLE
                dispatchEvent(IconEvent.CreativeView(it))
            } else if (!it.canVisible(currentPosition) && dispatchTargetView.visibility == View.VISIBLE) {
                dispatchTargetView.visibility = View.GONE
            }
        }

        // Keywords are hidden when the overlay is narrower than the minimum width; otherwise the
        // container gets fresh margins and half-width sizing from
        // getSearchKeywordContainerLayoutParam.
        if (this.measuredWidth < context.resources.getDimensionPixelSize(R.dimen.gfp__ad__search_keyword_min_width)) {
            keywordContainer.visibility = View.GONE
        } else {
            keywordContainer.visibility = View.VISIBLE
            keywordContainer.layoutParams = getSearchKeywordContainerLayoutParam()
        }
    }

    /**
     * Binds texts, listeners and initial visibility on the current views. Called from initialize
     * with a list that collects keyword animators, and from onConfigurationChanged with null so no
     * fade-in plays again.
     */
    @VisibleForTesting
    internal fun initializeComponents(searchKeywordAnimators: ArrayList<Animator>?) {
        ctaButton.text = resources.getString(R.string.gfp__ad__neonplayer_ads_detail)
        skipButton.text = resources.getString(R.string.gfp__ad__neonplayer_ads_skip)

        skipButton.setOnClickListener {
            dispatchEvent(PlayerEvent.Skip)
        }

        playControlButton.isSelected = isPlayControlSelected.get()
        // Selected means playing: a tap flips the selection, dispatches Play when it becomes
        // selected and Pause otherwise, then updates the spoken description to the next action.
        playControlButton.setOnClickListener {
            isPlayControlSelected.set(!it.isSelected)
            it.isSelected = !it.isSelected
            if (isPlayControlSelected.get()) {
                dispatchEvent(PlayerEvent.Play)
            } else {
                dispatchEvent(PlayerEvent.Pause)
            }
            setAccessibilityDescription()
        }
        setAccessibilityDescription()

        // The listener is set only when the button is shown, so a hidden detail button never
        // dispatches Click.
        if (isGoneCtaButton) {
            ctaButton.visibility = View.GONE
        } else {
            ctaButton.visibility = View.VISIBLE
            ctaButton.setOnClickListener {
                dispatchEvent(PlayerEvent.Click)
            }
        }

        initAdChoice(adChoices)

        initIconViews(searchKeywordAnimators)
        applyProgressInfoVisibility()
    }

    /**
     * Only hides; it never shows these views again, so showToggleComponents has to check
     * hideProgressInfo itself.
     */
    @VisibleForTesting
    internal fun applyProgressInfoVisibility() {
        if (hideProgressInfo) {
            timeBar.visibility = View.GONE
            currentPositionText.visibility = View.GONE
            durationText.visibility = View.GONE
            durationDelimiter.visibility = View.GONE
        }
    }

    /**
     * Describes the action the button will perform: while playing it announces pause, while paused
     * it announces play.
     */
    @VisibleForTesting
    internal fun setAccessibilityDescription() {
        if (!isPlayControlSelected.get()) {
            playControlButton.contentDescription = playActionDescription
        } else {
            playControlButton.contentDescription = pauseActionDescription
        }
    }

    /**
     * Sets up one view per icon according to its static resource code; codes not listed are
     * ignored. Keyword icons each add a new chip to the container.
     */
    @VisibleForTesting
    internal fun initIconViews(searchKeywordAnimators: ArrayList<Animator>?) {
        updateIconList.forEach { iconDisplay ->
            val onClickListener = View.OnClickListener { onIconClicked(iconDisplay, this, it) }

            when (iconDisplay.staticResourceCode) {
                IconDisplayInfo.IconStaticResource.NDA_PROVIDER -> {
                    iconDisplayText.text = MessageFormat.format(
                        context.getString(R.string.gfp__ad__neonplayer_ads_source1),
                        iconDisplay.resourceValue
                    )
                    iconDisplayText.setOnClickListener(onClickListener)
                }

                IconDisplayInfo.IconStaticResource.NDA_AD_PROVIDER -> {
                    iconDisplayText.text = MessageFormat.format(
                        context.getString(R.string.gfp__ad__neonplayer_ads_source2),
                        iconDisplay.resourceValue
                    )
                    iconDisplayText.setOnClickListener(onClickListener)
                }

                IconDisplayInfo.IconStaticResource.NDA_ELECTION_AD -> {
                    electionButton.visibility = View.VISIBLE
                    electionButton.setOnClickListener(onClickListener)
                }

                IconDisplayInfo.IconStaticResource.NDA_EVENT_ALERT -> {
                    adNoticeText.text = iconDisplay.resourceValue
                    adNoticeText.setOnClickListener(onClickListener)
                }

                IconDisplayInfo.IconStaticResource.NDA_KEYWORD_AD -> {
                    val searchKeywordView = createSearchKeywordView(iconDisplay.resourceValue)
                    // The stagger index is computed before addView, so each new chip sees the
                    // count without itself.
                    searchKeywordAnimators?.addAll(
                        getSearchKeywordTextAnimators(
                            searchKeywordView,
                            keywordContainer.childCount - 1
                        )
                    )
                    searchKeywordView.setOnClickListener(onClickListener)
                    keywordContainer.addView(searchKeywordView)
                }

                else -> Unit
            }
        }
    }

    /**
     * Must run before progress updates: it sets the skip offset and status that updateSkipState
     * builds on and fills the icon list that updateIconVisibility reads.
     */
    override fun initialize(
        trackingProvider: ResolvedAd,
        adsRequest: VideoAdsRequest,
        adsRenderingOptions: VideoAdsRenderingOptions
    ) {
        skipOffset = getSkipOffset(trackingProvider, adsRequest)
        linearAdType = adsRequest.extra
            ?.getString(KEY_LINEAR_AD_TYPE)
            ?.let { LinearAdType.parsingFromValue(it) }
        val isNonSkippableAd = adsRequest.extra?.getBoolean(KEY_NON_SKIPPABLE_AD, false) ?: false
        hideProgressInfo = adsRequest.extra?.getBoolean(KEY_HIDE_PROGRESS_INFO, false) ?: false
        // Order decides the result: a non-skippable flag or a post-roll type wins even when an
        // offset exists. Otherwise a positive offset gives BEFORE_SKIP, and a null or zero offset
        // gives NOT_SKIPPABLE with a plain countdown.
        skipStatus = when {
            isNonSkippableAd || linearAdType == LinearAdType.POST_ROLL -> SkipStatus.NOT_SUPPORTED
            skipOffset?.takeIf { it > 0 } != null -> SkipStatus.BEFORE_SKIP
            else -> SkipStatus.NOT_SKIPPABLE
        }
        keywordAnimationsCompleted = false
        orientation = resources.configuration.orientation
        this.clickHandler = adsRenderingOptions.clickHandler
        this.adChoices = trackingProvider.adChoices
        // True only when every creative's click-through URL is null or blank; an ad with no
        // creatives also counts as true.
        isGoneCtaButton = trackingProvider.creatives
            .none { s ->
                !s.clickThroughUrlTemplate.isNullOrBlank()
            }
        // Only icons of linear creatives for which IconDisplayInfo.of returns non-null, checked
        // against the icon overlay API framework and JSON content type, are kept.
        val iconDisplayInfo = trackingProvider.creatives
            .filterIsInstance(ResolvedLinear::class.java)
            .flatMap { creative -> creative.icons }
            .mapNotNull {
                IconDisplayInfo.of(
                    it,
                    VastApiFrameworkType.ICON_OVERLAY.desc,
                    ContentType.JSON.desc
                )
            }

        // Appends to the existing list, which is not cleared here.
        updateIconList.addAll(iconDisplayInfo)

        // Collects the animators built by initIconViews so they all start as one set.
        val searchKeywordAnimators = arrayListOf<Animator>()
        initializeComponents(searchKeywordAnimators)
        playSearchKeywordAnimations(searchKeywordAnimators)
    }

    /**
     * Two sources for the offset. When the request marks VAST skipping, the first positive
     * skipOffset of a linear creative is used, or null if none has one. Otherwise it comes from
     * extra skip settings given in seconds.
     */
    @VisibleForTesting
    internal fun getSkipOffset(
        resolvedAd: ResolvedAd,
        adsRequest: VideoAdsRequest
    ): Long? {
        return if (VideoAdCommonParam.fromBundle(adsRequest.extra).vastSkippable) {
            resolvedAd.creatives
                .filterIsInstance<ResolvedLinear>()
                .map { creative -> creative.skipOffset }
                .filter { offset -> offset != null && offset > 0 }
                .firstOrNull()
        } else {
            // The first linear creative's duration bounds the extra-based settings; without a
            // linear creative it is 0 and no offset results.
            val videoDuration = resolvedAd.creatives
                .filterIsInstance<ResolvedLinear>()
                .map { creative -> creative.duration }
                .firstOrNull() ?: 0L

            // A null extra counts as 0 seconds; both values are turned into milliseconds.
            val skipMin = (adsRequest.extra?.getInt("video_skip_min") ?: 0) * TimeUnit.SECONDS.toMillis(1)
            val skipAfter = (adsRequest.extra?.getInt("video_skip_after") ?: 0) * TimeUnit.SECONDS.toMillis(
                1
            )

            // Skipping applies only when the minimum lies in 1 through the duration. Example: a 5
            // second minimum and 5 second delay on a 30000 ms ad give 5000; on a 4000 ms ad the
            // 5000 ms minimum is out of range, giving null. A delay past the duration is capped at
            // the duration.
            return if (skipMin in 1..videoDuration) skipAfter.coerceAtMost(videoDuration) else null
        }
    }

    /**
     * Makes the controls and dim layer fully visible, and the time texts too unless progress info
     * is hidden.
     */
    @VisibleForTesting
    internal fun showToggleComponents() {
        playControlButton.visibility = View.VISIBLE
        playControlButton.alpha = 1f
        dimmedLayer.visibility = View.VISIBLE
        dimmedLayer.alpha = 1f
        if (!hideProgressInfo) {
            currentPositionText.visibility = View.VISIBLE
            durationText.visibility = View.VISIBLE
            durationDelimiter.visibility = View.VISIBLE
        }
        if (!keywordAnimationsCompleted) {
            return
        }
        // Once the fade-in has completed, a running keyword set is cancelled and every chip is
        // restored to its bordered look, non-keyword children to 0.8 alpha. A set that has already
        // ended is null, so this branch also restores chips the delayed dimming had faded.
        if (keywordAnimatorSet == null || keywordAnimatorSet!!.isRunning) {
            keywordAnimatorSet?.cancel()
            keywordAnimatorSet = null
            keywordContainer.children.forEach {
                if (it is SearchKeywordTextView) {
                    it.setBorderShown(true)
                } else {
                    it.alpha = 0.8f
                }
            }
        }
    }

    /**
     * Hides the controls and time texts, then returns the keyword views to their dimmed look
     * unless the fade-in is incomplete or the keyword set is still running.
     */
    @VisibleForTesting
    internal fun hideToggleComponents() {
        playControlButton.visibility = View.GONE
        dimmedLayer.visibility = View.GONE
        currentPositionText.visibility = View.GONE
        durationText.visibility = View.GONE
        durationDelimiter.visibility = View.GONE
        if (!keywordAnimationsCompleted) {
            return
        }
        // A running set is left alone so its own dimming animators can finish.
        if (keywordAnimatorSet != null && keywordAnimatorSet!!.isRunning) {
            return
        }
        keywordContainer.children.forEach {
            if (it is SearchKeywordTextView) {
                it.setBorderShown(false)
            } else {
                it.alpha = 0.5f
            }
        }
    }

    override fun internalUpdate(state: VideoAdState, adProgress: VideoProgressUpdate, muted: Boolean) {
        // Visible by default but INVISIBLE until playback reports a positive position, so nothing
        // shows before the first frame; such updates are not stored.
        visibility = View.VISIBLE
        this.muted = muted
        if (adProgress.currentTimeMillis > 0) {
            lastProgressUpdate = adProgress
        } else {
            visibility = View.INVISIBLE
        }

        // The Show/Hide decision is made only when the state differs from lastState; otherwise the
        // current choice is kept and only the timer below can change it.
        if (lastState != state) {
            playbackButtonVisibleState = when (state) {
                VideoAdState.STATE_PLAYING -> {
                    playControlButton.isSelected = true
                    if (adProgress.currentTimeMillis > 0) {
                        PlaybackButtonVisibleState.Show(SystemClock.uptimeMillis())
                    } else {
                        // Playing at position 0 is the ad's start, which is where the saved ad
                        // count view is attached.
                        setAdCountView(savedAdCountView)
                        PlaybackButtonVisibleState.Hide
                    }
                }
                VideoAdState.STATE_PAUSED -> {
                    playControlButton.isSelected = false
                    PlaybackButtonVisibleState.Show(SystemClock.uptimeMillis())
                }
                else -> PlaybackButtonVisibleState.Hide
            }
        }

        // Hide carries no timestamp, so 0 is used and the check below cannot pass.
        val lastUpdateTimeMillis = (playbackButtonVisibleState as? PlaybackButtonVisibleState.Show)
            ?.lastUpdateTimeMillis ?: 0L

        // Auto-hide after 3000 ms. When onClick showed the controls while not playing it stored
        // Long.MAX_VALUE, so uptime minus it is negative and the controls stay until another tap
        // or state change.
        if (playbackButtonVisibleState is PlaybackButtonVisibleState.Show &&
            (SystemClock.uptimeMillis() - lastUpdateTimeMillis) >= KEEP_PLAYBACK_BUTTON_VISIBLE_TIME_MILLIS
        ) {
            playbackButtonVisibleState = PlaybackButtonVisibleState.Hide
        }

        updateComponents(adProgress)
    }

    /**
     * Refreshes texts, skip state and icon visibility from one progress update, then moves
     * AdChoices above whatever sits under it.
     */
    @VisibleForTesting
    internal fun updateComponents(adProgress: VideoProgressUpdate) {
        // Nothing position-based runs until the duration is known and positive.
        if (adProgress.durationTimeMillis > 0) {
            // Duration is written once, when the text is still blank; after a re-inflation it is
            // blank again and gets written anew.
            if (durationText.text.isBlank()) {
                durationText.text = timeToString(adProgress.durationTimeMillis)
            }
            currentPositionText.text = timeToString(adProgress.currentTimeMillis)
            updateSkipState(adProgress.currentTimeMillis, adProgress.durationTimeMillis)
            updateIconVisibility(adProgress.currentTimeMillis)
        }

        // Calculate margin for AdChoices by iconDisplayText, adNoticeText, and keywordContainer.
        if (adChoice.visibility == View.VISIBLE) {
            // The margin is the common bottom margin plus the measured heights from the last
            // layout pass of the visible icon and notice texts.
            val layoutParams = adChoice.layoutParams as FrameLayout.LayoutParams
            var margin = context.resources.getDimensionPixelSize(R.dimen.gfp__ad__text_common_margin_bottom)
            if (iconDisplayText.visibility == View.VISIBLE) {
                margin += iconDisplayText.measuredHeight
            }
            if (adNoticeText.visibility == View.VISIBLE) {
                margin += adNoticeText.measuredHeight
            }

            // The keyword container counts only from 0.8 alpha upward, meaning its fade-in is well
            // along or was forced to 1; before that AdChoices is not pushed above it.
            if (keywordContainer.alpha >= 0.8f) {
                margin += (keywordContainer.measuredHeight +
                    context.resources.getDimensionPixelSize(R.dimen.gfp__ad__adchoice_margin_between_keyword))
            }
            layoutParams.setMargins(layoutParams.leftMargin, layoutParams.topMargin, layoutParams.rightMargin, margin)
            adChoice.layoutParams = layoutParams
        }
    }

    /**
     * Formats milliseconds as MM:SS, or HH:MM:SS from one hour up; negative input gives an empty
     * string.
     */
    @VisibleForTesting
    internal fun timeToString(timeMillis: Long): String {
        if (timeMillis < 0) {
            return ""
        }

        // Seconds are rounded up, so 125400 ms counts as 126 seconds and shows 02:06.
        val totalSeconds = ceil(timeMillis.toDouble() / TimeUnit.SECONDS.toMillis(1))
        // Example: 3725500 ms gives 3726 seconds; 3726 / 60 = 62.1 minutes, hours = floor(62.1 /
        // 60) = 1, minute = 62 % 60 = 2, second = 3726 % 60 = 6, shown as 01:02:06.
        return if (totalSeconds >= 3600) {
            val minutes: Double = totalSeconds / SECONDS_PER_MINUTE
            val hours = floor(minutes / SECONDS_PER_MINUTE) % SECONDS_PER_MINUTE
            val minute = floor(minutes) % SECONDS_PER_MINUTE
            val second = totalSeconds % SECONDS_PER_MINUTE
            String.format("%02.0f:%02.0f:%02.0f", hours, minute, second)
        } else {
            val minute = floor(totalSeconds / SECONDS_PER_MINUTE) % SECONDS_PER_MINUTE
            val second = totalSeconds % SECONDS_PER_MINUTE
            String.format("%02.0f:%02.0f", minute, second)
        }
    }

    /**
     * While an ad state is active the group never intercepts, so touches reach the child buttons
     * and taps elsewhere fall through to onClick; only in STATE_NONE does the default intercept
     * logic apply.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        return if (lastState != VideoAdState.STATE_NONE) {
            false
        } else {
            return super.onInterceptTouchEvent(ev)
        }
    }

    override fun onClick(v: View?) {
        // Only while playing is the real uptime stored, which lets internalUpdate auto-hide after
        // 3 seconds; in any other state Long.MAX_VALUE keeps the controls up indefinitely.
        val timeStamp = if (lastState == VideoAdState.STATE_PLAYING) {
            SystemClock.uptimeMillis()
        } else {
            Long.MAX_VALUE
        }
        playbackButtonVisibleState = when (playbackButtonVisibleState) {
            is PlaybackButtonVisibleState.Show -> {
                PlaybackButtonVisibleState.Hide
            }
            else -> {
                PlaybackButtonVisibleState.Show(timeStamp)
            }
        }
    }

    /**
     * Hides AdChoices when there is no info or its click-through is blank; otherwise shows it and
     * routes taps through onAdChoicesClicked with this info.
     */
    @VisibleForTesting
    internal fun initAdChoice(adChoices: ResolvedAdChoices?) {
        val adChoiceInfo: ResolvedAdChoices = adChoices?.takeUnless { it.clickThrough.isBlank() } ?: run {
            adChoice.visibility = View.GONE
            return
        }

        adChoice.visibility = View.VISIBLE
        adChoice.setOnClickListener {
            onAdChoicesClicked(this, adChoiceInfo, it)
        }
    }

    /**
     * Runs only on a null configuration or a real orientation change; other configuration changes
     * keep the current views.
     */
    override fun onConfigurationChanged(newConfig: Configuration?) {
        super.onConfigurationChanged(newConfig)

        if (newConfig == null || orientation != newConfig.orientation) {
            orientation = resources.configuration.orientation

            // Order matters: the new views must exist before the toggles are hidden and components
            // bound. initializeComponents gets null so no keyword fade plays again, and the ad
            // count view is moved into the new area.
            inflateViews()
            playbackButtonVisibleState = PlaybackButtonVisibleState.Hide
            initializeComponents(null)
            setAdCountView(savedAdCountView)

            // More than one child means keyword chips were added again, so the container is made
            // opaque and set to the dimmed resting look at once instead of animating.
            if (keywordContainer.childCount > 1) {
                keywordContainer.alpha = 1f
                keywordContainer.children.forEach {
                    if (it is SearchKeywordTextView) {
                        it.setBorderShown(false)
                    } else {
                        it.alpha = 0.5f
                    }
                }
            }
            lastProgressUpdate?.let {
                updateComponents(it)
            }
        }
    }

    /**
     * Formats displayMessage with the counter as {0} and colors the first place the counter text
     * appears. If the counter is not found the skip text is left unchanged. Example: a formatted
     * result with 3 at index 8 colors characters 8 to 9.
     */
    @VisibleForTesting
    internal fun updateSkipText(counterMessage: String, displayMessage: String) {
        val skipText = MessageFormat.format(displayMessage, counterMessage)
        val textNumberIdx = skipText.indexOf(counterMessage)

        if (textNumberIdx > -1) {
            SpannableString(skipText).apply {
                setSpan(
                    ForegroundColorSpan(skipCounterColor),
                    textNumberIdx,
                    textNumberIdx + counterMessage.length,
                    0
                )
            }.run {
                val builder = SpannableStringBuilder().append(this)
                this@InStreamVideoAdViewGroup.skipText.setText(builder, TextView.BufferType.SPANNABLE)
            }
        }
    }

    /**
     * Mutates and returns the container's existing params: bottom margin stacks above the visible
     * icon and notice texts, width is half the overlay minus padding.
     */
    @VisibleForTesting
    internal fun getSearchKeywordContainerLayoutParam(): FrameLayout.LayoutParams {
        var bottomMargin = context.resources.getDimensionPixelSize(R.dimen.gfp__ad__search_keyword_container_margin_bottom)
        if (iconDisplayText.visibility == View.VISIBLE) {
            bottomMargin += iconDisplayText.measuredHeight
        }
        if (adNoticeText.visibility == View.VISIBLE) {
            bottomMargin += adNoticeText.measuredHeight
        }

        val layoutParams = keywordContainer.layoutParams as FrameLayout.LayoutParams
        layoutParams.setMargins(layoutParams.leftMargin, layoutParams.topMargin, layoutParams.rightMargin, bottomMargin)
        // Example: an overlay measured at 1080 px gives 540 px minus the padding dimension.
        layoutParams.width =
            (measuredWidth / 2) - context.resources.getDimensionPixelSize(R.dimen.gfp__ad__search_keyword_width_padding)
        return layoutParams
    }

    /**
     * A view can have only one parent, so it is detached from any current parent first. Passing
     * null empties and hides the area.
     */
    fun setAdCountView(savedAdCountView: View?) {
        if (savedAdCountView != null) {
            val parent = savedAdCountView.parent as? ViewGroup
            parent?.removeView(savedAdCountView)
            adCountViewArea.removeAllViews()
            adCountViewArea.addView(savedAdCountView)
            adCountViewArea.visibility = View.VISIBLE
            updateAdCountViewMargin()
        } else {
            adCountViewArea.removeAllViews()
            adCountViewArea.visibility = View.GONE
        }
    }

    companion object {
        @VisibleForTesting
        internal const val KEEP_PLAYBACK_BUTTON_VISIBLE_TIME_MILLIS = 3000L
        private const val ALPHA_PROPERTY_NAME = "alpha"
        private const val ANIMATION_DURATION_MILLIS = 500L
        const val KEY_LINEAR_AD_TYPE = "linear_ad_type"
        const val KEY_NON_SKIPPABLE_AD = "non_skippable_ad"
        const val KEY_HIDE_PROGRESS_INFO = "hide_progress_info"

        /**
         * The click handler receives the icon's click-through URL only when both exist; the Click
         * icon event is dispatched in every case.
         */
        private fun onIconClicked(
            iconDisplayInfo: IconDisplayInfo,
            adViewGroup: InStreamVideoAdViewGroup,
            view: View
        ) {
            iconDisplayInfo.clickThroughUrlTemplate?.let { url ->
                val handler = adViewGroup.clickHandler
                if (handler != null) {
                    handler.handleClick(adViewGroup.context, url)
                }
            }
            adViewGroup.dispatchEvent(IconEvent.Click(iconDisplayInfo))
        }

        /**
         * Does nothing without a click handler; click trackers are sent only when the handler's
         * handleClick returns true.
         */
        private fun onAdChoicesClicked(adViewGroup: InStreamVideoAdViewGroup, adChoiceInfo: ResolvedAdChoices, view: View) {
            val handler = adViewGroup.clickHandler
            if (handler != null) {
                val shouldOpenWebBrowser = handler.handleClick(adViewGroup.context, adChoiceInfo.clickThrough)
                if (shouldOpenWebBrowser) {
                    adChoiceInfo.clickTrackings.forEach {
                        TrackerSender.sendGetRequest(it)
                    }
                }
            }
        }

        private fun updateSkipButtonAlpha(adViewGroup: InStreamVideoAdViewGroup, valueAnimator: ValueAnimator) {
            val alpha = valueAnimator.animatedValue as Float
            adViewGroup.skipButton.alpha = alpha
        }

        /**
         * The animated value runs 0 to 0.5: at 0.25 the view alpha is 0.75 and the border alpha
         * 0.5, ending at 0.5 and 0.
         */
        private fun updateSearchKeywordAlpha(
            searchKeywordView: View,
            valueAnimator: ValueAnimator
        ) {
            val alpha = valueAnimator.animatedValue as Float
            searchKeywordView.alpha = 1 - alpha
            if (searchKeywordView is SearchKeywordTextView) {
                searchKeywordView.setBorderAlpha(1 - alpha * 2)
            }
        }

        private const val SECONDS_PER_MINUTE = 60
    }

    /**
     * Each status carries which skip view to show and the height it occupies; the height feeds the
     * ad count view margin, and NOT_SUPPORTED reserves none.
     */
    enum class SkipStatus(
        val showButton: Boolean,
        val showText: Boolean,
        val heightDimen: Int,
    ) {
        NOT_SKIPPABLE(false, true, R.dimen.gfp__ad__skip_text_height),
        BEFORE_SKIP(false, true, R.dimen.gfp__ad__skip_text_height),
        AFTER_SKIP(true, false, R.dimen.gfp__ad__skip_button_height),
        NOT_SUPPORTED(false, false, 0);

        /**
         * A zero dimension id means no reserved height, so no resource lookup is attempted.
         */
        fun getHeight(context: Context): Int {
            return if (heightDimen != 0) context.resources.getDimensionPixelSize(heightDimen) else 0
        }
    }
}
