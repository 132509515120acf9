/*
 * Shows an ad-mute overlay over a native ad that moves through four panels: an ad choices icon
 * (IDLE), a confirm prompt (CONFIRM), a list of feedback reasons (FEEDBACK) and a blocked message
 * (BLOCKED). bind() reads an AdMuteOptions, sets up the confirm buttons for opt-out data or for
 * the default case, builds one button per feedback reason, applies the theme, and puts a fresh
 * icon into an ad choices view. Clicks only change the status property; its setter is the one
 * place that switches panel visibility, notifies StatusChangeCallbacks and repaints the
 * background. The theme setter recolors every panel, so it runs after the feedback buttons exist.
 * onMeasure scales title and button heights and text sizes from the available height and chooses a
 * column count shared by both button layouts.
 */
package com.naver.gfpsdk.internal.mediation.nativead

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.os.Build
import android.text.Spannable
import android.text.SpannableString
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.VisibleForTesting
import com.naver.ads.ui.CenteredImageSpan
import com.naver.ads.ui.NasTextView
import com.naver.ads.util.MeasureUtils
import com.naver.gfpsdk.AdMuteFeedbacksProvider
import com.naver.gfpsdk.GfpAdChoicesData
import com.naver.gfpsdk.GfpAdChoicesView
import com.naver.gfpsdk.GfpAdMuteView
import com.naver.gfpsdk.ResolvedTheme
import com.naver.gfpsdk.internal.DensityConverter
import com.naver.gfpsdk.internal.mediation.nda.admute.AdMuteButtonsLayout
import com.naver.gfpsdk.isDarkMode
import com.naver.gfpsdk.mediation.nda.R

/**
 * The touch listener set in init consumes touches without calling performClick, which is what this
 * lint check reports.
 */
@SuppressLint("ClickableViewAccessibility")
internal class AdMuteView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) :
    GfpAdMuteView(context, attrs, defStyleAttr),
    DensityConverter {

    /**
     * Visible only in CONFIRM status; onMeasure measures it exactly to the full width and to the
     * height minus extendedBottomHeight.
     */
    @VisibleForTesting
    val confirmContainer: RelativeLayout

    /**
     * Its visibility from the layout is saved in defaultBackButtonVisibility; bind shows it and
     * makes it return to IDLE only for OptOut data.
     */
    @VisibleForTesting
    val confirmBackButton: ImageView

    @VisibleForTesting
    val confirmTitleView: TextView

    /**
     * onMeasure sets its height to whatever is left of the content height after the title and the
     * buttons.
     */
    @VisibleForTesting
    val confirmSpaceView: View

    /**
     * onMeasure copies the child height and column count it computes for feedbackButtonsLayout, so
     * both panels lay their buttons out alike.
     */
    @VisibleForTesting
    val confirmButtonsLayout: AdMuteButtonsLayout

    /**
     * After any bind, a tap moves the status to FEEDBACK.
     */
    @VisibleForTesting
    val confirmPositiveButton: TextView

    /**
     * For OptOut data a tap reports the privacy URL to callback; for any other data it returns the
     * status to IDLE.
     */
    @VisibleForTesting
    val confirmNegativeButton: TextView

    /**
     * Visible only in FEEDBACK status; measured at most to the full width and to the height minus
     * extendedBottomHeight.
     */
    @VisibleForTesting
    val feedbackContainer: LinearLayout

    @VisibleForTesting
    val feedbackTitleView: TextView

    @VisibleForTesting
    val feedbackSpaceView: View

    /**
     * Emptied and refilled on every bind, with one NasTextView per feedback reason.
     */
    @VisibleForTesting
    val feedbackButtonsLayout: AdMuteButtonsLayout

    /**
     * Holds the same views that bind adds to feedbackButtonsLayout, so applyTheme and onMeasure
     * can restyle them; both are cleared together.
     */
    @VisibleForTesting
    val feedbackItemViews = mutableListOf<TextView>()

    /**
     * Shown in CONFIRM, FEEDBACK and BLOCKED, hidden in IDLE.
     */
    @VisibleForTesting
    val naverLogo: ImageView

    /**
     * Shown only in BLOCKED status, which a tap on a feedback item sets.
     */
    @VisibleForTesting
    val blockTitleView: TextView

    /**
     * Null until the first bind, so updateAdChoicesIcon does nothing before then; each bind
     * detaches the old view and makes a new one.
     */
    var adChoicesIconView: ImageView? = null
    /**
     * Receives privacy clicks and muted feedback; while it is null those clicks only change the
     * status or do nothing.
     */
    var callback: GfpAdMuteView.Callback? = null

    // Extra bottom background height that is excluded from the content area when measuring.
    private var extendedBottomHeight = 0

    /**
     * Each assignment runs applyTheme, even when the value is unchanged, which init and bind use
     * to force a recolor.
     */
    var theme = ResolvedTheme.LIGHT
        set(value) {
            field = value
            applyTheme()
        }

    /**
     * These getters read resources on every access instead of caching, so each onMeasure pass uses
     * current resource values.
     */
    private val smallBaseHeight: Int
        get() = getDimensionPixelSizeCompat(R.dimen.gfp__ad__ad_mute_small_base_height)

    private val baseHeight: Int
        get() = getDimensionPixelSizeCompat(R.dimen.gfp__ad__ad_mute_base_height)

    private val baseTitleHeight: Int
        get() = getDimensionPixelSizeCompat(R.dimen.gfp__ad__ad_mute_base_title_height)

    private val baseButtonHeight: Int
        get() = getDimensionPixelSizeCompat(R.dimen.gfp__ad__ad_mute_base_button_height)

    private val baseTitleTextSize: Int
        get() = getDimensionPixelSizeCompat(R.dimen.gfp__ad__ad_mute_base_title_text_size)

    private val baseButtonTextSize: Int
        get() = getDimensionPixelSizeCompat(R.dimen.gfp__ad__ad_mute_base_button_text_size)

    private val verticalSpace: Int
        get() = getDimensionPixelSizeCompat(R.dimen.gfp__ad__ad_mute_vertical_space)

    private val feedbackListMinVerticalMargin: Int
        get() = getDimensionPixelSizeCompat(R.dimen.gfp__ad__ad_mute_feedback_list_min_vertical_margin)

    private val buttonHorizontalSpace: Int
        get() = getDimensionPixelSizeCompat(R.dimen.gfp__ad__ad_mute_button_horizontal_space)

    /**
     * Called in order of registration on every status assignment, repeats of the same status
     * included.
     */
    @VisibleForTesting
    private val statusChangeCallbacks = mutableListOf<StatusChangeCallback>()
    /**
     * Assigning any value, even the current one, resets panel visibility, notifies callbacks and
     * repaints the background.
     */
    internal var status = FeedbackStatus.IDLE
        set(value) {
            // Reset visibility of all optional views
            adChoicesContainer.visibility = GONE
            naverLogo.visibility = GONE
            confirmContainer.visibility = GONE
            feedbackContainer.visibility = GONE
            blockTitleView.visibility = GONE

            // Apply visibility and send an accessibility focus event for the view corresponding to the new state
            when (value) {
                FeedbackStatus.IDLE -> {
                    adChoicesContainer.visibility = VISIBLE
                }

                FeedbackStatus.CONFIRM -> {
                    naverLogo.visibility = VISIBLE
                    confirmContainer.visibility = VISIBLE
                    confirmTitleView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED)
                }

                FeedbackStatus.FEEDBACK -> {
                    naverLogo.visibility = VISIBLE
                    feedbackContainer.visibility = VISIBLE
                    feedbackTitleView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED)
                }

                FeedbackStatus.BLOCKED -> {
                    naverLogo.visibility = VISIBLE
                    blockTitleView.visibility = VISIBLE
                    blockTitleView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED)
                }

                else -> {
                    // do nothing
                }
            }
            // Callbacks run before the field is updated, so reading status inside a callback still
            // returns the previous value; only the argument carries the new one.
            statusChangeCallbacks.forEach {
                it.onStatusChanged(value)
            }
            field = value
            // updateBackground reads the backing field, so it has to run after the assignment
            // above.
            updateBackground()
        }

    /**
     * Initializers and init blocks run in declaration order, so statusChangeCallbacks and
     * feedbackItemViews above are already built when the setters below use them, and the default*
     * properties below can read views that were found here.
     */
    init {
        inflate(context, R.layout.gfp__ad__ad_mute, this)

        confirmContainer = findViewById(R.id.gfp__ad__ad_mute_confirm_container)
        confirmBackButton = findViewById(R.id.gfp__ad__ad_mute_confirm_back_btn)
        confirmTitleView = findViewById(R.id.gfp__ad__ad_mute_confirm_title_view)
        confirmSpaceView = findViewById(R.id.gfp__ad__ad_mute_confirm_space_view)
        confirmButtonsLayout = findViewById(R.id.gfp__ad__ad_mute_confirm_buttons_view)
        confirmPositiveButton = findViewById(R.id.gfp__ad__ad_mute_confirm_positive_btn)
        confirmNegativeButton = findViewById(R.id.gfp__ad__ad_mute_confirm_negative_btn)
        feedbackContainer = findViewById(R.id.gfp__ad__ad_mute_feedback_container)
        feedbackTitleView = findViewById(R.id.gfp__ad__ad_mute_feedback_title_view)
        feedbackSpaceView = findViewById(R.id.gfp__ad__ad_mute_feedback_space_view)
        feedbackButtonsLayout = findViewById(R.id.gfp__ad__ad_mute_feedback_buttons_view)
        naverLogo = findViewById(R.id.gfp__ad__ad_mute_naver_logo)
        blockTitleView = findViewById(R.id.gfp__ad__ad_mute_block_title_view)

        // When no child handles a touch, the listener consumes it outside IDLE, so it does not
        // reach views behind the overlay; in IDLE it returns false and the touch passes on.
        setOnTouchListener { _, _ -> status != FeedbackStatus.IDLE }

        // The self-assignments run both setters once, so the defaults LIGHT and IDLE are applied
        // to colors, visibility and background right after inflation.
        theme = theme
        status = status

        // The autofill flag only exists from API 26, and EXCLUDE_DESCENDANTS keeps the whole
        // overlay subtree out of autofill.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            importantForAutofill = IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS
        }
    }

    // Layout defaults of the confirm panel, restored when bind() receives data other than OptOut.
    private val defaultBackButtonVisibility = confirmBackButton.visibility
    /**
     * These are read after init has found the views, so they hold the texts and description from
     * the inflated layout.
     */
    private val defaultPositiveText: CharSequence = confirmPositiveButton.text
    private val defaultNegativeText: CharSequence = confirmNegativeButton.text
    private val defaultNegativeDescription: CharSequence? = confirmNegativeButton.contentDescription

    /**
     * Picks dark or light drawables and colors through theme.isDarkMode(context), which for a
     * theme that follows the system can differ from call to call; feedback items are covered only
     * if bind has already added them.
     */
    private fun applyTheme() {
        if (theme.isDarkMode(context)) {
            naverLogo.setImageDrawable(getDrawableCompat(R.drawable.gfp__ad__naver_text_logo_dark))
            confirmBackButton.setImageDrawable(getDrawableCompat(R.drawable.gfp__ad__ad_mute_back_dark))
            confirmTitleView.setTextColor(getColorCompat(R.color.gfp__ad__ad_mute_font_color_dark))
            confirmPositiveButton.background =
                getDrawableCompat(R.drawable.gfp__ad__ad_mute_positive_button_dark)
            confirmNegativeButton.background =
                getDrawableCompat(R.drawable.gfp__ad__ad_mute_negative_button_dark)
            confirmNegativeButton.setTextColor(getColorCompat(R.color.gfp__ad__ad_mute_font_color_dark))
            feedbackTitleView.setTextColor(getColorCompat(R.color.gfp__ad__ad_mute_font_color_dark))

            feedbackItemViews.forEach { view ->
                view.background = this.getDrawableCompat(R.drawable.gfp__ad__ad_mute_negative_button_dark)
                view.setTextColor(this.getColorCompat(R.color.gfp__ad__ad_mute_font_color_dark))
            }

            blockTitleView.setTextColor(getColorCompat(R.color.gfp__ad__ad_mute_block_title_color_dark))
        } else {
            naverLogo.setImageDrawable(getDrawableCompat(R.drawable.gfp__ad__naver_text_logo_light))
            confirmBackButton.setImageDrawable(getDrawableCompat(R.drawable.gfp__ad__ad_mute_back_light))
            confirmTitleView.setTextColor(getColorCompat(R.color.gfp__ad__ad_mute_font_color_light))
            confirmPositiveButton.background =
                getDrawableCompat(R.drawable.gfp__ad__ad_mute_positive_button_light)
            confirmNegativeButton.background =
                getDrawableCompat(R.drawable.gfp__ad__ad_mute_negative_button_light)
            confirmNegativeButton.setTextColor(getColorCompat(R.color.gfp__ad__ad_mute_font_color_light))
            feedbackTitleView.setTextColor(getColorCompat(R.color.gfp__ad__ad_mute_font_color_light))

            feedbackItemViews.forEach { view ->
                view.background = this.getDrawableCompat(R.drawable.gfp__ad__ad_mute_negative_button_light)
                view.setTextColor(this.getColorCompat(R.color.gfp__ad__ad_mute_font_color_light))
            }

            blockTitleView.setTextColor(getColorCompat(R.color.gfp__ad__ad_mute_block_title_color_light))
        }
        updateBackground()
    }

    /**
     * The background is transparent in IDLE, so the ad stays visible under the icon, and an opaque
     * theme color otherwise, so it covers the ad.
     */
    private fun updateBackground() {
        val backgroundColor =
            if (status == FeedbackStatus.IDLE) {
                Color.TRANSPARENT
            } else if (theme.isDarkMode(context)) {
                getColorCompat(R.color.gfp__ad__ad_mute_background_color_dark)
            } else {
                getColorCompat(R.color.gfp__ad__ad_mute_background_color_light)
            }
        setBackgroundColor(backgroundColor)
    }

    /**
     * A drawable supplied by adChoicesView wins; otherwise AdMute data gets getAdChoicesIconResId
     * and other data the privacy icon. Example: simple-ad options, AdMute data, dark theme and no
     * drawable from the view give gfp__ad__ad_mute_ad_dark.
     */
    private fun updateAdChoicesIcon(
        adChoicesView: GfpAdChoicesView,
        renderAdChoicesSingleIcon: Boolean,
        adChoicesData: GfpAdChoicesData
    ) {
        adChoicesIconView?.let { imageView ->
            val adChoicesDrawableResId =
                adChoicesView.getAdChoicesDrawableResId(theme.isDarkMode(adChoicesView.context))

            val iconResId = when {
                adChoicesDrawableResId != null -> adChoicesDrawableResId
                adChoicesData is GfpAdChoicesData.AdMute -> getAdChoicesIconResId(
                    renderAdChoicesSingleIcon
                )

                else -> getPrivacyIconResId()
            }
            imageView.setImageResource(iconResId)
        }
    }

    /**
     * In single-icon mode AdMute data shows the privacy icon; otherwise it shows the ad-mute icon,
     * in each case matched to the theme.
     */
    @DrawableRes
    private fun getAdChoicesIconResId(renderAdChoicesSingleIcon: Boolean): Int {
        return if (renderAdChoicesSingleIcon) {
            if (theme.isDarkMode(context))
                R.drawable.gfp__ad__icon_privacy_dark
            else
                R.drawable.gfp__ad__icon_privacy_light
        } else {
            if (theme.isDarkMode(context))
                R.drawable.gfp__ad__ad_mute_ad_dark
            else
                R.drawable.gfp__ad__ad_mute_ad_light
        }
    }

    @DrawableRes
    private fun getPrivacyIconResId(): Int {
        return if (theme.isDarkMode(context))
            R.drawable.gfp__ad__icon_privacy_dark
        else
            R.drawable.gfp__ad__icon_privacy_light
    }

    /**
     * Rebinding is expected: every step below overwrites or clears the state left by an earlier
     * bind. RtlHardcoded is suppressed for the LEFT and RIGHT gravities used below.
     */
    @SuppressLint("RtlHardcoded")
    fun bind(
        options: AdMuteOptions
    ) {
        val adChoicesData = options.adChoicesData
        // Opt-out data turns the negative button into a privacy link and shows a back button that
        // returns to IDLE.
        if (adChoicesData is GfpAdChoicesData.OptOut) {
            confirmBackButton.apply {
                setVisibility(VISIBLE)
                setOnClickListener { status = FeedbackStatus.IDLE }
            }
            confirmPositiveButton.setText(getStringCompat(R.string.gfp__ad__ad_mute_positive_text_with_privacy))
            val negativeButtonText =
                SpannableString(getStringCompat(R.string.gfp__ad__ad_mute_negative_text_with_privacy))
            // The span replaces the last character of the string with the privacy icon, so the
            // string must be non-empty; with length 0 the start index would be -1.
            negativeButtonText.setSpan(
                CenteredImageSpan(
                    context,
                    R.drawable.gfp__ad__icon_privacy_beside_text
                ),
                negativeButtonText.length - 1,
                negativeButtonText.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            confirmNegativeButton.apply {
                text = negativeButtonText
                contentDescription =
                    this@AdMuteView.getStringCompat(R.string.gfp__ad__ad_mute_negative_text_with_privacy_desc)
                setOnClickListener {
                    callback?.onPrivacyClicked(adChoicesData.privacyUrl)
                }
            }
        } else {
            // Restores the texts and visibility captured from the layout, so a view first bound
            // with OptOut data loses that look when rebound with other data.
            confirmBackButton.visibility = defaultBackButtonVisibility
            confirmPositiveButton.text = defaultPositiveText
            confirmNegativeButton.text = defaultNegativeText
            confirmNegativeButton.contentDescription = defaultNegativeDescription
            confirmNegativeButton.setOnClickListener { status = FeedbackStatus.IDLE }
        }
        confirmPositiveButton.setOnClickListener { status = FeedbackStatus.FEEDBACK }

        // Both are cleared together so the list and the layout always hold the same item views.
        feedbackItemViews.clear()
        feedbackButtonsLayout.removeAllViews()
        // Only data that implements AdMuteFeedbacksProvider gets items; for any other data the
        // feedback panel has no buttons.
        if (adChoicesData is AdMuteFeedbacksProvider) {
            adChoicesData.adMuteFeedbacks.forEach { feedback ->
                feedbackButtonsLayout.addView(
                    NasTextView(context).apply {
                        // New items always start with light colors and 15dp text; the theme
                        // assignment below restyles them for dark mode, and onMeasure replaces the
                        // size with a pixel value.
                        setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15f)
                        setTextColor(getColorCompat(R.color.gfp__ad__ad_mute_font_color_light))
                        setText(feedback.descriptionResId)
                        gravity = Gravity.CENTER
                        background =
                            getDrawableCompat(R.drawable.gfp__ad__ad_mute_negative_button_light)
                        // The status changes first, so the BLOCKED panel is already shown when
                        // callback hears of the muted feedback.
                        setOnClickListener {
                            status = FeedbackStatus.BLOCKED
                            callback?.onAdMuted(feedback)
                        }
                        setPadding(
                            buttonHorizontalSpace,
                            0,
                            buttonHorizontalSpace,
                            0
                        )
                    }.also {
                        feedbackItemViews.add(it)
                    }
                )
            }
        }

        // Assigned after the items exist so that applyTheme colors them too.
        theme = options.resolvedTheme

        // Detaches the previous icon from whichever ad choices view held it, since a new icon
        // replaces it below.
        adChoicesIconView?.also {
            (it.parent as? ViewGroup)?.removeView(it)
        }

        adChoicesIconView = ImageView(
            context
        ).also {
            it.layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            )
            it.contentDescription =
                it.resources.getString(R.string.gfp__ad__ad_mute_icon_desc)
        }

        // These are assigned in each branch of the exhaustive when over the two sealed subclasses.
        val renderAdChoicesSingleIcon: Boolean
        val adChoicesView: GfpAdChoicesView
        when (options) {
            is AdMuteOptions.NativeAd -> {
                renderAdChoicesSingleIcon = options.renderAdChoicesSingleIcon
                adChoicesView = options.adChoicesView
            }

            is AdMuteOptions.NativeSimpleAd -> {
                // Simple ads always use the two-icon mode. extendedBottomHeight is set only here,
                // so a NativeAd bind keeps the previous value.
                renderAdChoicesSingleIcon = false
                val adChoicePlacement = options.adChoicePlacement
                extendedBottomHeight = options.extendedBottomBackgroundHeight
                adChoicesView = GfpAdChoicesView(context)
                adChoicesView.layoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    val rightMargin =
                        adChoicesView.getDimensionPixelSizeCompat(R.dimen.gfp__ad__ad_choice_right_margin)
                    val topMargin =
                        adChoicesView.getDimensionPixelSizeCompat(R.dimen.gfp__ad__ad_choice_top_margin)
                    // The right margin value is used for the left margin too, and the top margin
                    // for the bottom.
                    setMargins(rightMargin, topMargin, rightMargin, topMargin)
                    this@AdMuteView.isPlaceInAdViewCorner = options.placeInAdViewCorner
                    // Placement 0 maps to top-left, 2 to bottom-left and 3 to bottom-right; any
                    // other value, 1 included, maps to top-right.
                    gravity = when (adChoicePlacement) {
                        3 -> Gravity.RIGHT or Gravity.BOTTOM
                        2 -> Gravity.LEFT or Gravity.BOTTOM
                        0 -> Gravity.LEFT or Gravity.TOP
                        else -> Gravity.RIGHT or Gravity.TOP
                    }
                }
                // Remove previously added views to ensure a clean state before re-adding.
                adChoicesContainer.removeAllViews()
                // adChoicesContainer is emptied just before, so only one ad choices view is
                // present after a rebind.
                adChoicesContainer.addView(adChoicesView)
            }
        }

        // The icon is picked before it is attached; the cast works because the ad choices view is
        // treated as a ViewGroup that hosts the icon.
        updateAdChoicesIcon(adChoicesView, renderAdChoicesSingleIcon, adChoicesData)
        (adChoicesView as ViewGroup).addView(adChoicesIconView)

        // Privacy data opens the privacy URL directly; any other data opens the confirm panel.
        adChoicesView.setOnClickListener {
            if (adChoicesData is GfpAdChoicesData.Privacy) {
                callback?.onPrivacyClicked(adChoicesData.privacyUrl)
            } else {
                status = FeedbackStatus.CONFIRM
            }
        }
    }

    /**
     * Example with assumed values: selfHeight 90px, extendedBottomHeight 0, verticalSpace 10px and
     * smallBaseHeight 100px give an adjusted content height of 70 below the small content height
     * of 80. Then title = 19.6, button ≈ 39.67, space ≈ 10.73 and, at density 1, the text sizes
     * are 17.6 and 16.6.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val selfWidth = resolveSize(suggestedMinimumWidth, widthMeasureSpec)
        val selfHeight = resolveSize(suggestedMinimumHeight, heightMeasureSpec)
        val selfAdjustedHeight = selfHeight - extendedBottomHeight
        val smallContentHeight = smallBaseHeight - verticalSpace * 2
        val maxContentHeight = baseHeight - verticalSpace * 2
        val selfAdjustedContentHeight = selfAdjustedHeight - verticalSpace * 2
        var titleHeight = baseTitleHeight.toFloat()
        var buttonHeight = baseButtonHeight.toFloat()
        var titleTextSize = baseTitleTextSize.toFloat()
        var buttonTextSize = baseButtonTextSize.toFloat()
        // Below the small base height the available height is used and the sizes are scaled from it;
        // otherwise the content height is either the small or the full base height.
        val finalHeight: Int
        // In this branch title and button take about 28% and 57% of the height, leaving about 15%
        // for the space view.
        if (selfAdjustedContentHeight < smallContentHeight) {
            val availableHeight = selfAdjustedContentHeight.toFloat()
            titleHeight = availableHeight * 0.28f
            buttonHeight = availableHeight * 0.566667f
            titleTextSize = titleHeight - dpToPixels(2.0f)
            buttonTextSize = titleTextSize - dpToPixels(1.0f)
            finalHeight = selfAdjustedContentHeight
        } else if (selfAdjustedContentHeight >= maxContentHeight) {
            finalHeight = maxContentHeight
        } else {
            finalHeight = smallContentHeight
        }
        // The space fills what the title and buttons leave of finalHeight; it is set on both space
        // views and used in the column test below.
        val spaceHeight = finalHeight - (titleHeight + buttonHeight)
        MeasureUtils.measureExactly(
            adChoicesContainer,
            adChoicesContainer.layoutParams.width,
            adChoicesContainer.layoutParams.height
        )
        // The logo and the block title are measured with the raw measure specs.
        measureChild(naverLogo, widthMeasureSpec, heightMeasureSpec)
        measureChild(blockTitleView, widthMeasureSpec, heightMeasureSpec)

        feedbackTitleView.layoutParams.height = titleHeight.toInt()
        feedbackTitleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleTextSize)
        feedbackSpaceView.layoutParams.height = spaceHeight.toInt()
        feedbackItemViews.forEach {
            it.setTextSize(TypedValue.COMPLEX_UNIT_PX, buttonTextSize)
        }
        feedbackButtonsLayout.childHeight = buttonHeight

        // Determine the number of columns for the layout based on measured height.
        // The column count is estimated using the full measured height.
        // If single column fits with the minimum margin(ad_mute_feedback_list_min_vertical_margin)
        // -> use 1 column
        // Else if two columns fit with the minimum margin above and below
        // -> use 2 columns
        // Otherwise -1
        val columnSize =
            when {
                // Example with assumed values: selfHeight 300, title 30, space 20 and a one-column
                // grid height of 200 leave 50, which is more than twice a 20px margin, so one
                // column is used.
                selfHeight.toFloat() - (titleHeight + spaceHeight + feedbackButtonsLayout.getMeasuredHeightInGrid(1)) > feedbackListMinVerticalMargin * 2 -> {
                    1
                }

                // Reached only when one column does not fit; the same test is repeated with a
                // two-column grid height.
                selfHeight.toFloat() - (titleHeight + spaceHeight + feedbackButtonsLayout.getMeasuredHeightInGrid(2)) > feedbackListMinVerticalMargin * 2 -> {
                    2
                }

                else -> {
                    -1
                }
            }
        // The value must be set before the container is measured, so that measuring
        // feedbackContainer uses the new column count.
        feedbackButtonsLayout.columnSize = columnSize
        MeasureUtils.measureAtMost(feedbackContainer, selfWidth, selfAdjustedHeight)

        confirmSpaceView.layoutParams.height = spaceHeight.toInt()
        confirmTitleView.layoutParams.height = titleHeight.toInt()
        confirmTitleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleTextSize)
        confirmPositiveButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, buttonTextSize)
        confirmNegativeButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, buttonTextSize)
        confirmButtonsLayout.childHeight = buttonHeight
        // The confirm panel takes the feedback layout's columns, so both panels switch between
        // layouts at the same heights.
        confirmButtonsLayout.columnSize = feedbackButtonsLayout.columnSize
        MeasureUtils.measureExactly(confirmContainer, selfWidth, selfAdjustedHeight)
        // The reported height is the full selfHeight; only the panels leave out
        // extendedBottomHeight.
        setMeasuredDimension(selfWidth, selfHeight)
    }

    /**
     * Duplicates are allowed, and a callback added twice is called twice per status change.
     */
    fun addStatusChangeCallback(statusChangeCallback: StatusChangeCallback) {
        statusChangeCallbacks.add(statusChangeCallback)
    }

    /**
     * Removes one occurrence; removing a callback that is not registered does nothing.
     */
    fun removeStatusChangeCallback(statusChangeCallback: StatusChangeCallback) {
        statusChangeCallbacks.remove(statusChangeCallback)
    }

    /**
     * bind's when lists both subclasses, so adding a subclass needs a new branch there.
     */
    sealed class AdMuteOptions(open val adChoicesData: GfpAdChoicesData, open val resolvedTheme: ResolvedTheme) {

        /**
         * The caller supplies the ad choices view; bind only adds the icon to it and sets its
         * click listener.
         */
        data class NativeAd(
            override val adChoicesData: GfpAdChoicesData,
            override val resolvedTheme: ResolvedTheme,
            val adChoicesView: GfpAdChoicesView,
            val renderAdChoicesSingleIcon: Boolean
        ) : AdMuteOptions(adChoicesData, resolvedTheme)

        /**
         * bind builds its own ad choices view inside adChoicesContainer, placed by
         * adChoicePlacement; extendedBottomBackgroundHeight is taken off the height in onMeasure.
         */
        data class NativeSimpleAd(
            override val adChoicesData: GfpAdChoicesData,
            override val resolvedTheme: ResolvedTheme,
            val adChoicePlacement: Int,
            val placeInAdViewCorner: Boolean,
            val extendedBottomBackgroundHeight: Int = 0
        ) : AdMuteOptions(adChoicesData, resolvedTheme)
    }

    /**
     * Declared as a fun interface so callers can register a lambda.
     */
    fun interface StatusChangeCallback {
        fun onStatusChanged(status: FeedbackStatus)
    }
}
