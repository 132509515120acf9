/*
 * Renders a normal native ad: it puts the media view into the ad view's media container, places
 * the AdChoices mute view, and may lay an AI badge over the media. Each public override casts the
 * options to NativeNormalAdRenderingOptions and hands them to a private overload of the same name,
 * so any other options type throws ClassCastException. renderMedia binds the media first and then
 * calls addAiBadge, which stores the badge in badgeView until release detaches it. A non-null
 * slotIndex changes where lazy-loading settings come from and adds a slot-click event when the ad
 * is clicked.
 */
package com.naver.gfpsdk.internal.mediation.nativead

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.annotation.VisibleForTesting
import com.naver.ads.util.DeviceUtils
import com.naver.ads.util.Validate
import com.naver.gfpsdk.GfpAdChoicesData
import com.naver.gfpsdk.GfpTheme
import com.naver.gfpsdk.internal.NativeData.AiInfo
import com.naver.gfpsdk.mediation.nda.R
import com.naver.gfpsdk.internal.mediation.nativead.NativeAdRenderer.NativeAdCallback

internal class AiBadgeNativeAdRenderer(
    resolvedAd: ResolvedAd2,
    adChoicesData: GfpAdChoicesData?,
    theme: GfpTheme,
    mediaRenderer: MediaRenderer?,
    mediaExtensionRenderer: MediaExtensionAd<out MediaExtension>?,
    private val slotIndex: Int? = null,
    private val aiInfo: AiInfo? = null
) : BaseRenderer(resolvedAd, adChoicesData, theme, mediaRenderer, mediaExtensionRenderer) {

    /**
     * The badge most recently made by addAiBadge, kept so release can detach it and drop its click
     * listener. It is null until a badge is added and again after release.
     */
    private var badgeView: ImageView? = null

    /**
     * These overrides cast, so any options type other than NativeNormalAdRenderingOptions throws
     * ClassCastException.
     */
    override fun getAssetsContainer(renderingOptions: BaseRenderingOptions): View? =
        getAssetsContainer(renderingOptions as NativeNormalAdRenderingOptions)

    private fun getAssetsContainer(renderingOptions: NativeNormalAdRenderingOptions): View? =
        renderingOptions.adView.assetsContainer

    override fun isAdOptionEnabled(renderingOptions: BaseRenderingOptions): Boolean =
        isAdOptionEnabled(renderingOptions as NativeNormalAdRenderingOptions)

    /**
     * The built-in ad option counts as enabled only while custom AdChoices is off, so this returns
     * the negation of that flag.
     */
    private fun isAdOptionEnabled(renderingOptions: NativeNormalAdRenderingOptions): Boolean =
        !renderingOptions.nativeAdOptions.isCustomAdChoicesEnabled

    override fun attachAdMuteView(
        adMuteView: AdMuteView,
        renderingOptions: BaseRenderingOptions,
        adChoicesData: GfpAdChoicesData
    ) {
        attachAdMuteView(adMuteView, renderingOptions as NativeNormalAdRenderingOptions, adChoicesData)
    }

    private fun attachAdMuteView(
        adMuteView: AdMuteView,
        renderingOptions: NativeNormalAdRenderingOptions,
        adChoicesData: GfpAdChoicesData
    ) {
        // The AdChoices container is emptied and then passed into the mute options as the place to
        // bind into, together with the theme and the single-icon flag.
        Validate.checkNotNull(renderingOptions.adView.adChoicesView, "AdChoicesView is required.")
            .apply {
                removeAllViews()
                adMuteView.bind(
                    AdMuteView.AdMuteOptions.NativeAd(
                        adChoicesData,
                        theme.resolvedTheme,
                        this,
                        renderingOptions.renderAdChoicesSingleIcon
                    )
                )
            }
        // The mute view itself lives in additionalContainer, which is cleared first so repeated
        // attaches leave just one mute view there.
        renderingOptions.adView.additionalContainer.apply {
            removeAllViews()
            addView(adMuteView)
        }
    }

    override fun renderMedia(
        context: Context,
        renderingOptions: BaseRenderingOptions,
        adMuteView: AdMuteView?,
        callback: NativeAdCallback
    ) {
        renderMedia(
            context,
            renderingOptions as NativeNormalAdRenderingOptions,
            adMuteView,
            callback
        )
    }

    private fun renderMedia(
        context: Context,
        renderingOptions: NativeNormalAdRenderingOptions,
        adMuteView: AdMuteView?,
        callback: NativeAdCallback
    ) {
        mediaRenderer?.let { mediaRenderer ->
            val mediaContainer = renderingOptions.adView.mediaView
            // setMediaView gets the container before the null check, so it also receives null when
            // the ad view has no media view. In that case rendering stops without creating a media
            // view or a badge.
            setMediaView(mediaContainer)
            if (mediaContainer == null) return

            val mediaView = mediaRenderer.createMediaView(context).also {
                // The new media view fills its container and is centred in it.
                it.layoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
                ).also {
                    it.gravity = Gravity.CENTER
                }
            }
            mediaContainer.apply {
                removeAllViews()
                addView(mediaView)
            }

            val adOptions = renderingOptions.nativeAdOptions
            val backgroundType = when (adOptions.isMediaBackgroundBlurEnabled) {
                true -> MediaRenderingOptions.MediaBackgroundType.BLUR
                false -> MediaRenderingOptions.MediaBackgroundType.NONE
            }
            // Friendly obstructions are the caller's views plus additionalContainer, which holds
            // the mute view; the set drops a duplicate if the caller already listed it.
            val friendlyObstructionViews = hashSetOf<View>().apply {
                renderingOptions.friendlyObstructionViews?.let { addAll(it) }
                add(renderingOptions.adView.additionalContainer)
            }
            mediaRenderer.bindRendering(
                context,
                MediaRenderingOptions(
                    renderingOptions.clickHandler,
                    mediaView,
                    mediaExtensionRenderingOptions = MediaExtensionRenderingOptions(
                        resolvedTheme = theme.resolvedTheme,
                        extendedBottomBackgroundHeight = 0
                    ),
                    mediaBackgroundType = backgroundType,
                    enableMediaOverlayDim = adOptions.shouldUseMediaOverlayDim(),
                    resolvedTheme = theme.resolvedTheme,
                    adMuteView = adMuteView,
                    lazyLoadingOptions = when (slotIndex) {
                        // With no slotIndex, settings come from findLazyLoadingOptions and the
                        // options' listener is used. With a slot, for example slotIndex = 2, the
                        // raw lazyLoadingOptions field is used and the listener is null.
                        null -> adOptions.findLazyLoadingOptions()
                        else -> adOptions.lazyLoadingOptions
                    },
                    lazyLoadingListener = when (slotIndex) {
                        null -> adOptions.lazyLoadingListener
                        else -> null
                    },
                    friendlyObstructionViews = friendlyObstructionViews,
                ),
                callback
            )
            // The badge is added after the media view is bound, so it becomes a later child of the
            // same FrameLayout and is drawn on top of the media.
            addAiBadge(context, renderingOptions, mediaRenderer)
        }
    }

    override fun onAdResumed() {
        mediaRenderer?.onAdResumed()
    }

    override fun onAdClicked() {
        // The base click handling runs first. A slot-click event follows only for slotted ads, and
        // then the media renderer is notified if it implements ClickTrackingMediaRenderer.
        super.onAdClicked()
        slotIndex?.let { trackSlotClick() }
        (mediaRenderer as? ClickTrackingMediaRenderer)?.notifyAdClicked()
    }

    override fun release() {
        super.release()
        // On release, the badge is detached and its listener dropped; addAiBadge would
        // create a fresh one.
        badgeView?.let {
            it.setOnClickListener(null)
            (it.parent as? ViewGroup)?.removeView(it)
        }
        badgeView = null
    }

    private fun trackSlotClick() {
        // With no callback set, the safe call sends nothing. The extra carries the slot index as
        // text, so slot 3 becomes "3".
        callback?.onAdEvent(
            createAdEvent(
                type = NdaEvent.EventType.AD_SLOT_CLICKED,
                extra = mapOf("slotIndex" to slotIndex.toString())
            )
        )
    }

    @VisibleForTesting
    fun addAiBadge(
        context: Context,
        renderingOptions: NativeNormalAdRenderingOptions,
        mediaRenderer: MediaRenderer
    ) {
        // The badge appears only when aiInfo is present, it is marked generated, the media is an
        // image or a no-control out-stream video, and the ad view has a media view. Any failed
        // check returns without touching badgeView.
        val aiInfo = this.aiInfo ?: return
        if (!aiInfo.isGenerated) return
        if (mediaRenderer !is NativeImageRenderer && mediaRenderer !is NoControlOutStreamVideoAd) return

        val mediaView = renderingOptions.adView.mediaView ?: return
        badgeView = ImageView(context).apply {
            setImageResource(R.drawable.gfp__ad__badge_ai)
            contentDescription = AI_LABEL
            // Width and height are 40 dp and 18 dp converted to pixels, so at density 2 the badge
            // is about 80 by 36 px.
            layoutParams = FrameLayout.LayoutParams(
                DeviceUtils.dpToPixels(context, BADGE_WIDTH_DP),
                DeviceUtils.dpToPixels(context, BADGE_HEIGHT_DP)
            ).also {
                val margin = DeviceUtils.dpToPixels(context, BADGE_MARGIN_DP)
                // The badge sits in the top-start corner with a 6 dp margin on both sides; START
                // follows layout direction, so the badge moves to the right in RTL.
                it.gravity = Gravity.TOP or Gravity.START
                it.topMargin = margin
                it.marginStart = margin
            }
            // A badge tap goes to aiInfo.curl through handleBadgeClick, not through the ad's own
            // click path, so onAdClicked does not run.
            setOnClickListener {
                handleBadgeClick(aiInfo, renderingOptions, context, it)
            }
            mediaView.addView(this)
        }
    }

    companion object {
        private const val BADGE_WIDTH_DP = 40f
        private const val BADGE_HEIGHT_DP = 18f
        private const val BADGE_MARGIN_DP = 6f
        /**
         * Used as the badge's accessibility content description.
         */
        private const val AI_LABEL = "AI 활용"

        private fun handleBadgeClick(
            aiInfo: AiInfo,
            renderingOptions: NativeNormalAdRenderingOptions,
            context: Context,
            view: View
        ) {
            // A blank or empty curl does nothing; any other value is opened through the same click
            // handler that ad clicks use.
            aiInfo.curl
                .takeIf { it.isNotBlank() }
                ?.let {
                    renderingOptions.clickHandler
                        .handleClick(context, it)
                }
        }
    }
}
