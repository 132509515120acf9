/*
 * Renders the main image of an image-type native ad into the given media view, layered with an
 * overlay for promotion texts and coupons, an optional dim layer and, for LIGHTING motion, a
 * lighting image that sweeps across. bindRendering builds these views and passes an
 * ImageLoadCallback to the image factory, and that callback swaps placeholder views and fills the
 * promotion texts as loading goes on. The sweep needs two events, a successful image load and the
 * visibility condition being met, and both paths call tryStartLighting, so whichever comes last
 * starts it. release clears the view references and flags so a later bind can play the sweep
 * again.
 */
package com.naver.gfpsdk.internal.mediation.nativead

import android.animation.Animator
import android.animation.Animator.AnimatorListener
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.PathInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.annotation.VisibleForTesting
import com.naver.ads.ui.NasTextView
import com.naver.ads.util.Validate
import com.naver.gfpsdk.GfpMediaType
import com.naver.gfpsdk.Placeholder
import com.naver.gfpsdk.internal.NativeComponent
import com.naver.gfpsdk.internal.AdResponse2
import com.naver.gfpsdk.internal.ImageViewFactory
import com.naver.gfpsdk.internal.mediation.nda.nativead.ShoppingCouponContainerView
import com.naver.gfpsdk.mediation.nda.R
import java.lang.ref.WeakReference

internal class NativeImageRenderer(
    resolvedAd: ResolvedAd2,
    private val imageViewFactory: ImageViewFactory,
    motionType: MotionType = MotionType.NONE,
) : MediaRenderer(resolvedAd, transitionFor(motionType)) {

    /**
     * checkNotNull makes construction fail when the ad has no main_image asset.
     */
    private val mainImage: ImageResource =
        Validate.checkNotNull(resolvedAd.getImageAsset("main_image"), "Main image is required.")
    /**
     * Optional blur image. It is only used by getBackgroundDrawable, which returns null when the
     * image is absent.
     */
    private val blurImage: ImageResource? = resolvedAd.getImageAsset("main_blur_image")

    init {
        val mediaType = resolvedAd.mediaType
        // Construction fails for any ad whose media kind is not IMAGE.
        Validate.checkState(mediaType == NativeComponent.MediaKind.IMAGE, "Invalid media type. $mediaType")
    }

    private val motionType = motionType
    /**
     * Read by the animator's update listener for the sweep's end position. It falls back to 0 once
     * the view is collected or release clears it.
     */
    private var imageRef: WeakReference<ImageView>? = null
    private var overlayLayout: FrameLayout? = null
    private var dimView: View? = null
    private var promotionText1View: NasTextView? = null
    private var promotionText2View: NasTextView? = null
    private var couponContainer: ShoppingCouponContainerView? = null
    /**
     * Kept so that bindRendering can apply coupons to a freshly inflated container. A response
     * that arrives before binding finds couponContainer null.
     */
    private var response: AdResponse2? = null
    @VisibleForTesting
    var mediaView: View? = null
    private var lightingView: ImageView? = null
    private var lightingAnimator: ValueAnimator? = null
    @VisibleForTesting
    var lightingPlayed = false
    /**
     * Counts sweep replays in the current run. It is compared with repeatLimit and reset to 0 by
     * stopLightingAnimation.
     */
    private var repeatCount = 0
    @VisibleForTesting
    var imageLoaded = false
    @VisibleForTesting
    var conditionMet = false

    override fun getMediaType(): GfpMediaType = GfpMediaType.IMAGE

    override fun getAspectRatio(): Float {
        // A parallax factory always gives a square ratio of 1. Otherwise the ratio is width over
        // height, so a 1200x600 image gives 2.0.
        return if (imageViewFactory is ParallaxImageView.ParallaxImageViewFactory) {
            1f
        } else {
            val image = mainImage.image
            image.width.toFloat() / image.height
        }
    }

    override fun getBackgroundDrawable(): Drawable? = blurImage?.image?.drawable

    override fun onAdResponse(response: AdResponse2) {
        this.response = response
        applyCoupons(response)
    }

    private fun applyCoupons(response: AdResponse2) {
        // Collects coupons of type COUPON from every slot into one list, which may be empty.
        // Nothing is set while no container has been inflated.
        val coupons = response.slots
            .flatMap { slot ->
                slot.coupons.filter { it.type == COUPON_TYPE }
            }

        couponContainer?.setCoupons(coupons)
    }

    override fun bindRendering(
        context: Context,
        renderingOptions: MediaRenderingOptions,
        callback: NativeAdRenderer.NativeAdCallback
    ) {
        super.bindRendering(context, renderingOptions, callback)
        val parentView = renderingOptions.mediaView

        // Views from an earlier bind are removed first, so rebinding does not stack duplicate
        // image, overlay, dim or lighting views.
        imageRef?.get()?.let(parentView::removeView)
        overlayLayout?.let(parentView::removeView)
        dimView?.let(parentView::removeView)
        lightingView?.let(parentView::removeView)
        // Inflated with attachToRoot false, so it is added explicitly after the image view and is
        // drawn above it.
        overlayLayout = LayoutInflater.from(context)
            .inflate(R.layout.gfp__ad__image_renderer_overlay_view, parentView, false) as FrameLayout?
        overlayLayout?.tag = "follow_media_view_size"
        promotionText1View = overlayLayout?.findViewById(R.id.promotion_text_1)
        promotionText2View = overlayLayout?.findViewById(R.id.promotion_text_2)
        couponContainer = overlayLayout?.findViewById(R.id.gfp__ad__image_renderer_overlay_coupon_container)
        // Reapplies coupons from a response received before this bind to the new container.
        response?.let { applyCoupons(it) }

        val imageView = imageViewFactory.createImageView(
            context,
            mainImage.image,
            ImageLoadCallback(this, context, renderingOptions, parentView, callback)
        )
        imageView.layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )
        // Weak reference only. Because of it, the lighting sweep stops moving once the image view
        // is gone.
        imageRef = WeakReference(imageView)
        imageView.contentDescription =
            imageView.resources.getString(com.naver.gfpsdk.R.string.gfp__ad__native_image_ad_desc)
        // Add order sets the stacking: image, then overlay, then dim, then lighting on top.
        parentView.addView(imageView)
        parentView.addView(overlayLayout)

        if (renderingOptions.enableMediaOverlayDim) {
            val dimming = View(context).apply {
                tag = "follow_media_view_size"
                setBackgroundColor(Color.parseColor(OVERLAY_COLOR))
                layoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
                )
            }
            dimView = dimming
            parentView.addView(dimming)
        }

        // The lighting image uses its drawable's intrinsic size and is centered vertically. Its
        // horizontal position comes only from translationX during the sweep. It stays invisible
        // until a sweep starts.
        if (motionType == MotionType.LIGHTING) {
            val lighting = ImageView(context).apply {
                setImageResource(R.drawable.gfp__ad__special_da_lighting)
                visibility = View.INVISIBLE
                val width = drawable.intrinsicWidth
                val height = drawable.intrinsicHeight
                layoutParams = FrameLayout.LayoutParams(width, height).apply {
                    gravity = Gravity.CENTER_VERTICAL
                }
            }
            lightingView = lighting
            parentView.addView(lighting)
        }
    }

    override fun onVisibilityChanged(isMetCondition: Boolean, isInBackground: Boolean, isIntersecting: Boolean) {
        super.onVisibilityChanged(isMetCondition, isInBackground, isIntersecting)

        if (motionType == MotionType.LIGHTING) {
            // Stored on every call so a later image load can still start the sweep once the
            // condition has been met.
            conditionMet = isMetCondition
            if (isMetCondition) {
                tryStartLighting()
            }
            // Leaving the viewport cancels and resets repeatCount. lightingPlayed stays true, so
            // the sweep is not restarted until release clears it.
            if (!isIntersecting) {
                stopLightingAnimation()
            }
        }
    }

    override fun release() {
        super.release()

        mediaView = null
        // Flags are reset so the next bind can play the sweep again.
        imageRef?.clear()

        lightingPlayed = false
        imageLoaded = false
        conditionMet = false
        stopLightingAnimation()

        lightingView = null
        promotionText1View = null
        promotionText2View = null
        couponContainer = null
    }

    /**
     * No-op unless the motion is LIGHTING, the image is loaded, the condition is met and no sweep
     * has played yet. Without a lighting view, lightingPlayed stays false.
     */
    private fun tryStartLighting() {
        if (motionType != MotionType.LIGHTING) return
        if (!imageLoaded) return
        if (!conditionMet) return
        if (lightingPlayed) return

        lightingView?.let { lighting ->
            startLightingAnimation(lighting)
            lightingPlayed = true
        }
    }

    private fun startLightingAnimation(lighting: ImageView) {
        val width = lighting.drawable.intrinsicWidth
        // Cancelling fires HideOnCancelListener, which sets GONE. So the view must be made VISIBLE
        // after the cancel.
        lightingAnimator?.cancel()
        lighting.visibility = View.VISIBLE

        // The sweep starts one drawable-width left of the image's left edge.
        val startX = -width.toFloat()
        lighting.translationX = startX

        ValueAnimator.ofFloat(0f, 1f).apply {
            duration = lightingDuration
            interpolator = lightingInterpolator
            addUpdateListener {
                val endX = imageRef?.get()?.width?.toFloat() ?: 0f
                if (endX > 0f && width > 0) {
                    // Linear mapping from startX to the image width. With a drawable width of 200
                    // and an image width of 1000, a value of 0.5 gives -200 + 1200 * 0.5 = 400.
                    // Frames are skipped while either width is 0.
                    lighting.translationX = startX + (endX - startX) * it.animatedValue as Float
                }
            }
            addListener(HideOnCancelListener(lighting))
            addListener(object : AnimatorListener {
                override fun onAnimationRepeat(animation: Animator) = Unit
                override fun onAnimationCancel(animation: Animator) = Unit

                override fun onAnimationEnd(animation: Animator) {
                    // With repeatLimit 1, the first end (count 0) schedules a replay after
                    // repeatDelay and raises the count to 1. The second end hides the view, so a
                    // run has two sweeps.
                    if (this@NativeImageRenderer.repeatCount < repeatLimit) {
                        // Replays the sweep from the left edge after a pause
                        lighting.postDelayed({
                            this@NativeImageRenderer.repeatCount++
                            lighting.translationX = startX
                            startLightingAnimation(lighting)
                        }, repeatDelay)
                    } else {
                        lighting.visibility = View.GONE
                    }
                }

                override fun onAnimationStart(animation: Animator) = Unit
            })
            start()
        }.also {
            // Stored so stopLightingAnimation and the next start can cancel it.
            lightingAnimator = it
        }
    }

    /**
     * Resets repeatCount so a later run gets its full replays again.
     */
    private fun stopLightingAnimation() {
        lightingAnimator?.cancel()
        lightingAnimator = null
        repeatCount = 0
        lightingView?.visibility = View.GONE
    }

    /**
     * Receives image-load progress for one bind. It manages placeholders, reports to the
     * lazy-loading listener and feeds imageLoaded and promotion texts back into the renderer.
     */
    private class ImageLoadCallback(
        private val renderer: NativeImageRenderer,
        private val context: Context,
        private val renderingOptions: MediaRenderingOptions,
        private val parentView: ViewGroup,
        private val callback: NativeAdRenderer.NativeAdCallback
    ) : ImageViewFactory.RenderListener {
        override fun onRenderStart(imageView: ImageView) {
            renderer.mediaView?.let(parentView::removeView)
            // The loading placeholder uses the configured loading style, or Placeholder.DEFAULT
            // when none is given.
            val view = PlaceholderView(
                context,
                renderingOptions.resolvedTheme,
                renderingOptions.lazyLoadingOptions?.loading ?: Placeholder.DEFAULT
            )
            renderer.mediaView = view
            parentView.addView(view)
            renderingOptions.lazyLoadingListener?.onStart()
        }

        override fun onRenderSuccess(imageView: ImageView, drawable: Drawable) {
            // The success path removes the loading placeholder before showing the drawable.
            renderer.mediaView?.let(parentView::removeView)
            imageView.setImageDrawable(drawable)
            renderingOptions.lazyLoadingListener?.onSuccess()
            renderer.imageLoaded = true
            renderer.tryStartLighting()

            val promotionText1Label = renderer.resolvedAd.getTextAsset(promotionText1Key)
            val promotionText2Label = renderer.resolvedAd.getTextAsset(promotionText2Key)
            // Both texts are hidden first, and only those whose asset exists are shown again.
            renderer.promotionText1View?.visibility = View.GONE
            renderer.promotionText2View?.visibility = View.GONE
            if (promotionText1Label != null) {
                renderer.promotionText1View?.visibility = View.VISIBLE
                renderer.promotionText1View?.text = promotionText1Label.text
            }
            if (promotionText2Label != null) {
                renderer.promotionText2View?.visibility = View.VISIBLE
                renderer.promotionText2View?.text = promotionText2Label.text
            }
        }

        override fun onRenderFailure(imageView: ImageView, errorMessage: String) {
            // A failure placeholder replaces the current one only when a failure style is
            // configured. Otherwise any loading placeholder stays.
            renderingOptions.lazyLoadingOptions?.failure?.let {
                renderer.mediaView?.let(parentView::removeView)
                val view = PlaceholderView(
                    context,
                    renderingOptions.resolvedTheme,
                    it
                )
                renderer.mediaView = view
                parentView.addView(view)
            }
            // The failure event is reported whether or not a failure placeholder is shown.
            callback.onAdEvent(renderer.createAdEvent(NdaEvent.EventType.LAZY_RENDER_MEDIA_FAILED))
            renderingOptions.lazyLoadingListener?.onFailure(errorMessage)
        }
    }

    /**
     * Hides the lighting view on cancel, so stopping mid-sweep leaves nothing visible.
     */
    private class HideOnCancelListener(private val imageView: ImageView) : AnimatorListener {
        override fun onAnimationStart(animation: Animator) = Unit
        override fun onAnimationRepeat(animation: Animator) = Unit
        override fun onAnimationEnd(animation: Animator) = Unit
        override fun onAnimationCancel(animation: Animator) {
            imageView.visibility = View.GONE
        }
    }

    internal enum class MotionType {
        NONE, LIGHTING;
    }

    internal companion object {
        private const val OVERLAY_COLOR = "#05000000"
        private val lightingInterpolator = PathInterpolator(0.65f, 0f, 0.35f, 1f)
        private const val lightingDuration = 1600L
        private const val repeatDelay = 1000L
        /**
         * The number of replays after the first sweep.
         */
        private const val repeatLimit = 1

        private const val promotionText1Key = "promotiontext1"
        private const val promotionText2Key = "promotiontext2"
        private const val COUPON_TYPE = "COUPON"

        /**
         * LIGHTING motion requires 100 percent observation before the condition counts as met.
         * Other motion types use DisabledCondition.
         */
        private fun transitionFor(motionType: MotionType): MediaRenderer.ResolvedObservationCondition {
            return if (motionType == MotionType.LIGHTING) {
                MediaRenderer.ResolvedObservationCondition.Percentage(100)
            } else {
                MediaRenderer.ResolvedObservationCondition.DisabledCondition
            }
        }
    }
}
