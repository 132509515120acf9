/*
 * Lays out a simple native ad inside a GfpNativeSimpleAdView, with a styled bottom background, an
 * optional gradient, badge images and an optional AI badge over the media. bind and render both go
 * through renderAd. It prepares the background container from backgroundOption, runs the
 * superclass bind, then adds or removes a GradientFadeView and pads the media view. renderMedia
 * goes through renderAdWithMuteView, which builds the media view, hands background settings and
 * badges to the media renderer, then rebuilds the overlay container around one badge FrameLayout.
 * The fields backgroundView, badgeView and extraViewsLayout are shared across these steps, and
 * release clears them.
 */
package com.naver.gfpsdk.internal.mediation.nativead

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.annotation.VisibleForTesting
import com.naver.ads.NasLogger
import com.naver.ads.util.ColorUtils
import com.naver.ads.util.DeviceUtils
import com.naver.ads.util.Validate
import com.naver.gfpsdk.GfpAdChoicesData
import com.naver.gfpsdk.GfpNativeSimpleAdOptions
import com.naver.gfpsdk.GfpNativeSimpleAdView
import com.naver.gfpsdk.GfpTheme
import com.naver.gfpsdk.internal.NativeData
import com.naver.gfpsdk.internal.NativeComponent.BadgeKey as BadgeType
import com.naver.gfpsdk.mediation.nda.R
import com.naver.gfpsdk.internal.mediation.nativead.NativeAdRenderer.NativeAdCallback

/**
 * A renderer responsible for binding [ResolvedAd2] data to a [GfpNativeSimpleAdView].
 */
internal class NativeSimpleAdRenderer(
    resolvedAd: ResolvedAd2,
    adChoicesData: GfpAdChoicesData?,
    theme: GfpTheme,
    mediaRenderer: MediaRenderer?,
    mediaExtensionRenderer: MediaExtensionAd<out MediaExtension>?,
    private val backgroundOption: NativeAdStyleResolver,
    private val aiInfo: NativeData.AiInfo? = null,
) : BaseRenderer(
    resolvedAd = resolvedAd,
    adChoicesData = adChoicesData,
    theme = theme,
    mediaRenderer = mediaRenderer,
    mediaExtensionRenderer = mediaExtensionRenderer
) {
    /**
     * Background container view that shows gradient overlay
     */
    private var backgroundView: GradientFadeView? = null

    /**
     * Badge view created by NativeSimpleAdRenderer (for AiInfo)
     */
    private var badgeView: android.widget.ImageView? = null

    /**
     * FrameLayout that contains all badges
     */
    @VisibleForTesting
    var extraViewsLayout: android.widget.FrameLayout? = null
        /**
         * Assigned only in this class: renderAdWithMuteView sets it and release clears it, so
         * addAiBadge and applyMediaBottomPadding see it only after a media render.
         */
        private set

    /**
     * Adds an AI badge only when aiInfo exists and is generated. It first places the badge from
     * resource margins. When AdChoices sits on the left, it then re-places the badge after layout,
     * just right of the measured AdChoices view.
     */
    @VisibleForTesting
    fun addAiBadge(
        context: Context,
        renderingOptions: NativeSimpleAdRenderingOptions,
        adView: GfpNativeSimpleAdView
    ) {
        // Null aiInfo, or one that is not generated, ends here and adds no badge.
        val validAiInfo = aiInfo?.takeIf { it.isGenerated } ?: return

        // Placement value 0 is treated here as AdChoices on the left, so the badge must move to
        // the right of it.
        val placeAdChoicesOnLeft = renderingOptions.nativeSimpleAdOptions.adChoicesPlacement == 0
        // Holds a pixel size from the AdChoices right-margin dimension; it is used as the spacing
        // unit on both sides of the badge.
        val dimensResId = context.resources.getDimensionPixelSize(
            R.dimen.gfp__ad__ad_choice_right_margin
        )
        val adChoiceTopMargin = context.resources.getDimensionPixelSize(
            R.dimen.gfp__ad__ad_choice_top_margin
        )

        // Create AI badge ImageView
        val aiBadgeView = android.widget.ImageView(context).apply {
            setImageResource(R.drawable.gfp__ad__badge_ai)
            contentDescription = AI_BADGE_DESCRIPTION
            val layoutParams = android.widget.FrameLayout.LayoutParams(
                DeviceUtils.dpToPixels(context, BADGE_WIDTH_DP),
                DeviceUtils.dpToPixels(context, BADGE_HEIGHT_DP)
            ).apply {
                // Margins are measured from the start and top edges, so marginStart alone sets the
                // horizontal position.
                gravity = Gravity.START or Gravity.TOP
                topMargin = adChoiceTopMargin
                if (placeAdChoicesOnLeft) {
                    // An initial guess made before AdChoices is measured. With dimensResId 8px at
                    // density 2, this gives 20dp→40px + 16 = 56px.
                    marginStart = DeviceUtils.dpToPixels(context, BADGE_SPACING_DP) + dimensResId * 2
                } else {
                    marginStart = dimensResId
                }
            }
            this.layoutParams = layoutParams
            setOnClickListener {
                // The validated aiInfo is captured, so a click always uses the instance that
                // passed the isGenerated check.
                handleAiBadgeClick(validAiInfo, renderingOptions, context, it)
            }
        }

        // The reference is kept so release can clear the listener and detach the badge later.
        badgeView = aiBadgeView
        // Add AI badge to the badges FrameLayout, or to the overlay container if there is none
        extraViewsLayout?.addView(aiBadgeView) ?: run {
            (adView.overlayContainer as ViewGroup).addView(aiBadgeView)
        }

        // If AdChoices placed on left, recalculate badge position after AdChoices is rendered
        if (placeAdChoicesOnLeft) {
            // Post to ensure AdChoices layout is calculated
            aiBadgeView.post {
                // Relies on bindAdMuteView leaving the mute view as the only child of
                // additionalContainer.
                val genericView: View? = adView.additionalContainer.getChildAt(0)
                // Find the AdChoices view inside the mute view;
                // if the child is not an AdMuteView, the badge keeps its initial position.
                (genericView as? AdMuteView)
                    ?.adChoicesContainer
                    ?.getChildAt(0)?.takeIf { it.width > 0 }
                    ?.let { adChoicesView ->
                        // Get AdChoices left position
                        val adChoicesLeft = (adChoicesView.layoutParams as? FrameLayout.LayoutParams)
                            ?.marginStart ?: dimensResId

                        // Update AI badge position
                        (aiBadgeView.layoutParams as? FrameLayout.LayoutParams)?.run {
                            // Example: an AdChoices marginStart of 8px, a width of 30px and a
                            // dimensResId of 8px give a badge marginStart of 46px.
                            marginStart = adChoicesLeft + adChoicesView.width + dimensResId
                            // Setting layoutParams again requests a new layout; changing the
                            // fields alone would not move the view.
                            aiBadgeView.layoutParams = this
                        }
                    }
            }
        }
    }

    private fun handleBadgeLinkClick(
        renderingOptions: NativeSimpleAdRenderingOptions,
        context: Context,
        link: String,
        view: View
    ) {
        // Passes the link to the shared click handler.
        renderingOptions.clickHandler.handleClick(context, link)
    }

    private fun handleAiBadgeClick(
        aiInfo: NativeData.AiInfo,
        renderingOptions: NativeSimpleAdRenderingOptions,
        context: Context,
        view: View
    ) {
        // A blank curl is ignored, so the badge then handles no click.
        aiInfo.curl.takeIf { it.isNotBlank() }?.let { linkUrl ->
            renderingOptions.clickHandler.handleClick(context, linkUrl)
        }
    }

    private fun removeBackgroundView() {
        // Detaches the view from whatever parent holds it. Clearing the field makes the next
        // renderAd build a new GradientFadeView.
        backgroundView?.let { view ->
            (view.parent as? ViewGroup)?.removeView(view)
        }
        backgroundView = null
    }

    /**
     * Applies bottom padding to media view and extraViewsLayout (badges) equally.
     */
    private fun applyMediaBottomPadding(adView: GfpNativeSimpleAdView, bottomPadding: Int) {
        // Only the bottom padding changes; the other three sides keep their current values.
        adView.mediaView.setPadding(
            adView.mediaView.paddingLeft,
            adView.mediaView.paddingTop,
            adView.mediaView.paddingRight,
            bottomPadding
        )
        // Apply same padding to extraViewsLayout (badges)
        extraViewsLayout?.run {
            setPadding(
                paddingLeft,
                paddingTop,
                paddingRight,
                bottomPadding
            )
        }
    }

    /**
     * Builds the background hooks and colours the media renderer uses to draw the rich-media
     * background.
     */
    private fun createBackgroundParams(
        adView: GfpNativeSimpleAdView,
        context: Context,
        minHeightProvider: GfpNativeSimpleAdOptions.MinHeightProvider
    ): RichMediaRenderingOptions {
        // Resolve background color from style
        val backgroundStyle = backgroundOption.resolveStyleRecord(context)
        // A string colour that is missing or fails to parse falls back to bgColorInt. runCatching
        // keeps a parse exception from stopping the render.
        val bgColor = runCatching {
            backgroundStyle?.bgColor?.let {
                ColorUtils.parseRGBAColor(it)
            }
        }.getOrNull() ?: backgroundStyle?.bgColorInt
        // With no resolved style, the alpha defaults to fully transparent.
        val bgAlpha = backgroundStyle?.alpha ?: 0f

        // Method references let the media renderer change the ad view's margins, alpha and shadow
        // directly.
        return RichMediaRenderingOptions(
            updateBackgroundMargins = adView::updateBackgroundMargins,
            updateBackgroundAlpha = adView::updateBackgroundAlpha,
            updateBackgroundShadowRadius = adView::updateBackgroundShadowRadius,
            ndaBackgroundColor = bgColor,
            ndaBackgroundAlpha = bgAlpha,
            minHeightProvider = minHeightProvider,
            updateBottomGradientAlpha = {
                // Apply background alpha to custom background view
                backgroundView?.alpha = it
            }
        )
    }

    /**
     * Builds one badge ImageView from an image resource, sized in dp, placed by its style and
     * clickable only when it has a link.
     */
    private fun createBadgeImage(
        context: Context,
        resource: ImageResource,
        renderingOptions: NativeSimpleAdRenderingOptions,
    ) = ImageView(context).apply {
        setImageDrawable(resource.image.drawable)
        layoutParams = FrameLayout.LayoutParams(
            DeviceUtils.dpToPixels(context, resource.image.requiredWidth),
            DeviceUtils.dpToPixels(context, resource.image.requiredHeight)
        ).apply {
            // Without a style, the badge keeps the default FrameLayout placement and zero margins.
            resource.style?.let { adStyle ->
                gravity = adStyle.toAndroidGravity()
                topMargin = DeviceUtils.dpToPixels(context, adStyle.topMargin.toFloat())
                leftMargin = DeviceUtils.dpToPixels(context, adStyle.leftMargin.toFloat())
                rightMargin = DeviceUtils.dpToPixels(context, adStyle.rightMargin.toFloat())
                bottomMargin = DeviceUtils.dpToPixels(context, adStyle.bottomMargin.toFloat())
            }
        }
        // Blank or missing alt text falls back to the generic native image description string.
        val descriptionText = resource.altText?.takeIf { it.isNotBlank() } ?:
        context.resources.getString(com.naver.gfpsdk.R.string.gfp__ad__native_image_ad_desc)
        contentDescription = descriptionText
        // A click listener is set only for a non-blank curl.
        resource.link?.curl?.takeIf { it.isNotBlank() }?.let { url ->
            setOnClickListener {
                handleBadgeLinkClick(renderingOptions, context, url, it)
            }
        }
    }

    /**
     * Walks every BadgeType and keeps only those with an image asset whose view builds without
     * throwing. Failures are logged and dropped. toMap keeps the last view if two types share a
     * key.
     */
    @VisibleForTesting
    internal fun createBadgeImages(
        context: Context,
        renderingOptions: NativeSimpleAdRenderingOptions
    ) = BadgeType.values()
        .mapNotNull { badgeType ->
            resolvedAd.getImageAsset(badgeType.toKey())?.let { badgeResource ->
                runCatching {
                    createBadgeImage(
                        context = context,
                        resource = badgeResource,
                        renderingOptions = renderingOptions,
                    )
                }.onFailure {
                    NasLogger.d("NativeSimpleAdRenderer", "Failed to render badge(key: $badgeType error: ${it.message})")
                }.getOrNull()
            }?.run {
                badgeType.toKey() to this
            }
        }.toMap()

    override fun getAssetsContainer(renderingOptions: BaseRenderingOptions): View? {
        // Throws ClassCastException for any other options type.
        return createRenderedView(renderingOptions as NativeSimpleAdRenderingOptions)
    }

    private fun createRenderedView(renderingOptions: NativeSimpleAdRenderingOptions): View? {
        // Returns the base renderer's mediaView; the options do not affect the result.
        return mediaView
    }

    /**
     * Removes the gradient view before the superclass release, then clears the cached style, the
     * AI badge and the badge layout reference.
     */
    override fun release() {
        // Clean up gradient background view before parent's cleanup
        removeBackgroundView()

        super.release()

        // Clear cached background option
        backgroundOption.clearCache()

        // Clean up badge related views
        badgeView?.let { view ->
            view.setOnClickListener(null)
            (view.parent as? ViewGroup)?.removeView(view)
        }
        // Dropping the reference lets a later addAiBadge store a fresh badge.
        badgeView = null

        // Clear cached badges FrameLayout
        extraViewsLayout = null
    }

    /**
     * Binds the mute view with theme and placement options. The extended bottom height is computed
     * with isRichMedia fixed to false.
     */
    private fun bindAdMuteView(
        adMuteView: AdMuteView,
        renderingOptions: NativeSimpleAdRenderingOptions,
        adChoicesData: GfpAdChoicesData,
    ) {
        adMuteView.bind(
            AdMuteView.AdMuteOptions.NativeSimpleAd(
                adChoicesData = adChoicesData,
                resolvedTheme = theme.resolvedTheme,
                adChoicePlacement = renderingOptions.nativeSimpleAdOptions.adChoicesPlacement,
                placeInAdViewCorner = renderingOptions.nativeSimpleAdOptions.placeAdChoicesInAdViewCorner,
                extendedBottomBackgroundHeight = backgroundOption.getTotalHeightPx(adMuteView.context, false)
            )
        )
        // Clearing first keeps the mute view at index 0, where addAiBadge looks for it.
        renderingOptions.adView.additionalContainer.apply {
            removeAllViews()
            addView(adMuteView)
        }
    }

    override fun attachAdMuteView(
        adMuteView: AdMuteView,
        renderingOptions: BaseRenderingOptions,
        adChoicesData: GfpAdChoicesData,
    ) {
        // The cast requires NativeSimpleAdRenderingOptions; any other type throws.
        bindAdMuteView(adMuteView, renderingOptions as NativeSimpleAdRenderingOptions, adChoicesData)
    }

    override fun bind(
        context: Context,
        renderingOptions: BaseRenderingOptions,
        callback: NativeAdCallback,
    ) {
        // Same path as render; the cast fails for other option types.
        renderAd(context, renderingOptions as NativeSimpleAdRenderingOptions, callback)
    }

    override fun renderMedia(
        context: Context,
        renderingOptions: BaseRenderingOptions,
        adMuteView: AdMuteView?,
        callback: NativeAdCallback,
    ) {
        // Media rendering is the only path that builds badges and the AI badge.
        renderAdWithMuteView(context, renderingOptions as NativeSimpleAdRenderingOptions, adMuteView, callback)
    }

    override fun render(
        context: Context,
        clickableAd: ClickableAd,
        callback: NativeAdCallback,
    ) {
        // clickableAd must be NativeSimpleAdRenderingOptions, or the cast throws.
        renderAd(context, clickableAd as NativeSimpleAdRenderingOptions, callback)
    }

    /**
     * Renders the ad with background handling.
     * This method handles all background-related operations including:
     * 1. Initialize background container and apply theme to cached view
     * 2. Render the base content via superclass
     * 3. Add background gradient view behind content
     * 4. Apply padding to media view
     *
     * @param context Context for resource access
     * @param renderingOptions Contains the hosting view and configuration options
     * @param callback Callback for interaction events
     */
    private fun renderAd(
        context: Context,
        renderingOptions: NativeSimpleAdRenderingOptions,
        callback: NativeAdCallback
    ) {
        // All background values are read before the superclass bind so the container is sized
        // before content is laid out.
        val adView = renderingOptions.adView
        val style = backgroundOption.resolveStyleRecord(context)
        val totalHeightPx = backgroundOption.getTotalHeightPx(context, isRichMedia)
        val hasGradient = backgroundOption.hasBottomGradient(context)
        val gradientHeight = backgroundOption.getGradientHeightPx(context)
        val additionalMarginPx = backgroundOption.getAdditionalMarginPx(context)

        // 1. Initialize background container and apply theme
        adView.initializeBackgroundContainer(style, totalHeightPx, theme.resolvedTheme)

        // 2. Render the base content via superclass
        super.bind(context, renderingOptions, callback)

        // 3. Add background gradient if needed
        if (hasGradient && gradientHeight > 0) {
            // An existing gradient view is reused. It is added only when it has no parent, at
            // index 0 so it draws behind the other overlay children.
            backgroundView = (backgroundView ?: GradientFadeView(context)).also { view ->
                view.updateGradient(gradientHeight, theme.resolvedTheme)
                if (view.parent == null) {
                    (adView.overlayContainer as ViewGroup).addView(
                        view, 0, FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT
                        )
                    )
                }
            }
        } else {
            // With no gradient or a zero height, any earlier gradient view is removed.
            removeBackgroundView()
        }

        // 4. Apply padding to media view and extraViewsLayout (badges) equally
        applyMediaBottomPadding(
            adView,
            totalHeightPx + additionalMarginPx
        )
    }

    private fun renderAdWithMuteView(
        context: Context,
        renderingOptions: NativeSimpleAdRenderingOptions,
        adMuteView: AdMuteView?,
        callback: NativeAdCallback,
    ) {
        val adView = renderingOptions.adView
        // Media rendering requires a media renderer.
        val nativeAdMediaRenderer = Validate.checkNotNull(this.mediaRenderer)
        val mediaView = Validate.checkNotNull(adView.mediaView)
        // Registers the ad view's media view with the base renderer before its content is
        // replaced.
        setMediaView(mediaView)

        // The inner media view wraps its content and is centred in the media container.
        val mediaView2 = nativeAdMediaRenderer.createMediaView(context).apply {
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER
            )
        }
        // Replaces anything a previous render left in the media container.
        mediaView.removeAllViews()
        mediaView.addView(mediaView2)

        val options = renderingOptions.nativeSimpleAdOptions
        val backgroundOptions = createBackgroundParams(adView, context, options.minHeightProvider)
        // Gradient extras are added only when a bottom gradient is configured. On duplicate keys,
        // these values override localExtras.
        val extras = renderingOptions.localExtras +
                mutableMapOf<String, Any>().apply {
                    if (backgroundOption.hasBottomGradient(context)) {
                        put("useBottomGradient", true)
                        put("specialDAGradientHeight", backgroundOption.getGradientHeightPx(context))
                    }
                }
        // The extended height uses the real isRichMedia flag plus the extra margin, which matches
        // the padding renderAd applies.
        val mediaExtensionRenderingOptions = MediaExtensionRenderingOptions(
            resolvedTheme = theme.resolvedTheme,
            richMediaRenderingOptions = backgroundOptions,
            maxHeightProvider = options.maxHeightProvider,
            extendedBottomBackgroundHeight = backgroundOption.getTotalHeightPx(
                context,
                isRichMedia
            ) + backgroundOption.getAdditionalMarginPx(context),
            internalBackgroundViewProvider = { id, view ->
                adView.extraAdViews[id] = view
            },
            localExtras = extras
        )

        // Create badge images map
        val badgeImages = createBadgeImages(context, renderingOptions)

        // The badge views are handed to the media renderer first and added to the badge layout
        // afterwards.
        nativeAdMediaRenderer.bindRendering(
            context,
            MediaRenderingOptions(
                clickHandler = renderingOptions.clickHandler,
                mediaView = mediaView2,
                mediaExtensionRenderingOptions = mediaExtensionRenderingOptions,
                mediaBackgroundType = MediaRenderingOptions.MediaBackgroundType.NONE,
                enableMediaOverlayDim = false,
                resolvedTheme = theme.resolvedTheme,
                adMuteView = adMuteView,
                imageBadgeViews = badgeImages
            ),
            callback
        )

        // Put badges into one FrameLayout, then put it into the overlay container
        (adView.overlayContainer as ViewGroup).removeAllViews()
        // Fills the overlay so that badge gravity and margins are measured against the whole ad
        // view.
        val extraViews = FrameLayout(context).apply {
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        }
        badgeImages.values.forEach { image ->
            extraViews.addView(image)
        }
        // Stored before addAiBadge, so the AI badge goes into this layout rather than straight
        // into the overlay container.
        extraViewsLayout = extraViews
        (adView.overlayContainer as ViewGroup).addView(extraViews)

        // Image media only: add the AI badge
        if (nativeAdMediaRenderer is NativeImageRenderer) {
            // Only image media gets the AI badge.
            addAiBadge(context, renderingOptions, adView)
        }
    }

    companion object {
        /**
         * Badge size in dp, converted to pixels for the device density when the badge is created.
         */
        const val BADGE_WIDTH_DP = 40f
        const val BADGE_HEIGHT_DP = 18f
        /**
         * Extra start margin in dp used for the badge's first position when AdChoices is on the
         * left.
         */
        const val BADGE_SPACING_DP = 20f
        /**
         * Used as the AI badge's accessibility content description.
         */
        const val AI_BADGE_DESCRIPTION = "AI 활용"
    }
}
