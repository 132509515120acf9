/*
 * Builds and renders a media-extension native ad. On a worker thread, create maps the extension's
 * type to an ExtensionType, loads the factory class it names by reflection, waits for
 * ResolvedNativeAd.loadAd to finish, and passes the result to the creator the factory returns.
 * bindRendering asks the subclass's view factory for a view and routes tracking, expandable and
 * link-click callbacks from that view back into this ad. It then fills the media view with the
 * view and hands over the badge image views. release clears the click handler and the view after
 * the subclass's releaseView runs; subclasses supply the view factory and may override the hook
 * methods.
 */
package com.naver.gfpsdk.internal.mediation.nativead

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.annotation.WorkerThread
import com.naver.ads.deferred.Deferrer
import com.naver.ads.util.ClickHandler
import com.naver.ads.util.Validate
import com.naver.gfpsdk.ExpandableAdEvent
import com.naver.gfpsdk.GfpMediaType
import com.naver.gfpsdk.R
import com.naver.gfpsdk.internal.VideoAdCommonParam
import com.naver.gfpsdk.internal.NativeComponent.BadgeKey
import com.naver.gfpsdk.internal.NativeComponent.NativeMedia.NativeMediaExt as ExtensionInfo
import com.naver.gfpsdk.internal.mediation.nativead.NativeAdRenderer.NativeAdCallback

/**
 * The 50 percent condition passed to MediaRenderer is the visibility rule for every extension ad.
 */
internal abstract class MediaExtensionAd<TMediaExtensionView : MediaExtension>(
    resolvedAd: ResolvedAd2,
    val adConfiguration: ExtensionType
) : MediaRenderer(resolvedAd, MediaRenderer.ResolvedObservationCondition.Percentage(50)) {
    companion object {
        @JvmStatic
        @WorkerThread
        fun create(
            context: Context,
            mediaExtension: ExtensionInfo,
            videoAdCommonParam: VideoAdCommonParam
        ): MediaExtensionAd<out MediaExtension> {
            // The check runs first because Deferrer.await below blocks until loading ends.
            Validate.checkNotMainThread()

            // An unknown extension type yields null, and creation stops with
            // IllegalStateException.
            val configuration = ExtensionType.fromExtensionType(mediaExtension.type)
                ?: throw IllegalStateException("Not found available MediaExtensionAdConfiguration.")

            // The configuration names the class that supplies the ad creator and the resource keys.
            val factoryClass: Class<out VideoRendererFactory> =
                Class.forName(configuration.className).asSubclass(VideoRendererFactory::class.java)
            // The factory needs a no-argument constructor; a missing class, a class that is not a
            // VideoRendererFactory or a missing constructor makes create throw.
            val factory = factoryClass
                .getDeclaredConstructor()
                .newInstance()

            // The factory's video renderer is used to load the ad. Validate.checkNotNull rejects a
            // null load result before the creator turns it and the configuration into the concrete
            // ad.
            val ad = factory.getRendererType().createAd(
                Validate.checkNotNull(
                    Deferrer.await(
                        ResolvedNativeAd.loadAd(
                            context,
                            mediaExtension,
                            factory.createVideoRenderer(videoAdCommonParam)
                        )
                    )
                ),
                configuration
            )
            return ad
        }
    }

    /**
     * Set by bindRendering and cleared by release, so it is null before binding and after release.
     */
    var mediaExtensionView: TMediaExtensionView? = null
        private set
    private var extensionClickHandler: ClickHandler? = null

    override fun bindRendering(
        context: Context,
        renderingOptions: MediaRenderingOptions,
        callback: NativeAdCallback
    ) {
        super.bindRendering(context, renderingOptions, callback)
        // Kept only until release clears it.
        extensionClickHandler = renderingOptions.clickHandler

        // The listener forwards tracking and expandable events to the overridable hooks below.
        val view = createViewFactory().createView(
            context,
            renderingOptions.mediaExtensionRenderingOptions,
            object : NativeResourceListener {
                override fun onTrackingEvent(context: Context, event: String) {
                    this@MediaExtensionAd.onAdEvent(context, event)
                }

                override fun onExpandableAdEvent(event: ExpandableAdEvent) {
                    this@MediaExtensionAd.onExpandableAdEvent(event)
                }

                // A resource with no link or an invalid link leaves the view's click listener
                // untouched; a valid one makes a tap open that link.
                override fun onResourceBound(view: View, resource: ContentResource) {
                    val link = resource.link
                    if (link != null && link.isValidLink()) {
                        val linkHandler = createLinkListener()
                        view.setOnClickListener {
                            linkHandler.onClickLink(
                                view.context,
                                link
                            )
                        }
                    }
                }
            }
        )
        // The wrapper is kept, and its inner Android view is the one placed into the media view.
        mediaExtensionView = view
        val mediaExtensionView = view.view
        mediaExtensionView.layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        mediaExtensionView.contentDescription =
            mediaExtensionView.resources.getString(R.string.gfp__ad__native_image_ad_desc)
        // Earlier content is removed, so the media view holds only the extension view.
        renderingOptions.mediaView.apply {
            removeAllViews()
            addView(mediaExtensionView)
        }
        // Badges are collected in BadgeKey order; a key with no badge view is skipped, not added
        // as null.
        val badgeViews = ArrayList<ImageView?>()
        BadgeKey.values().forEach {
            (renderingOptions.imageBadgeViews[it.toKey()] as ImageView?)?.let { badge ->
                badgeViews.add(badge)
            }
        }
        view.setBadgeViews(badgeViews)
        // Runs last, after the view is attached and has its badges.
        onMediaExtensionViewReady(view)
    }

    /**
     * The parent releases first. releaseView then runs while mediaExtensionView is still set, and
     * only after that is the reference cleared.
     */
    override fun release() {
        super.release()
        extensionClickHandler = null
        releaseView()
        mediaExtensionView = null
    }

    override fun getMediaType(): GfpMediaType = GfpMediaType.RICH_MEDIA

    /**
     * Reports only the configuration's bottom-margin flag.
     */
    fun isMediaExtensionAvailable(): Boolean {
        return adConfiguration.isNeededBottomMargin
    }

    abstract fun createViewFactory(): MediaExtensionViewFactory<TMediaExtensionView>

    open fun onExpandableAdEvent(event: ExpandableAdEvent) {}
    open fun onAdEvent(context: Context, event: String) {}
    open fun onMediaExtensionViewReady(mediaExtensionView: TMediaExtensionView) {}
    open fun releaseView() {}

    /**
     * Turns the loaded ad and its configuration into the concrete subclass; create calls it once
     * per created ad.
     */
    fun interface AdCreator<TMediaExtensionView : MediaExtension> {
        fun createAd(
            resolvedAd: ResolvedAd2,
            adConfiguration: ExtensionType
        ): MediaExtensionAd<TMediaExtensionView>
    }

    /**
     * The listener passed in is the one bindRendering wires to this ad's hooks.
     */
    interface MediaExtensionViewFactory<TMediaExtensionView : MediaExtension> {
        fun createView(
            context: Context,
            mediaExtensionRenderingOptions: MediaExtensionRenderingOptions,
            mediaExtensionEventListener: NativeResourceListener,
        ): TMediaExtensionView
    }

    interface ResourceKeys {
        val resourceMap: Map<String, VideoAdRequestParams>
        val trackerMap: Map<String, List<ImageRequestConfig>>
        val textKeys: Set<String>
        val imageKeys: Set<String>
        val linkKeys: Set<String>
        val buttonKeys: Set<String>
    }
}
