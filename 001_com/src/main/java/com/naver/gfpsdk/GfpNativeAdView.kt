package com.naver.gfpsdk

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.annotation.RestrictTo
import androidx.annotation.VisibleForTesting
import androidx.core.view.children
import com.naver.ads.NasLogger
import com.naver.ads.util.Validate
import com.naver.gfpsdk.internal.AdDebugInfoProvider
import com.naver.gfpsdk.internal.DebuggerOpenActionDetector
import com.naver.gfpsdk.internal.ViewExtensions
import com.naver.gfpsdk.mediation.NativeNormalApi

/**
 * 네이티브 광고 에셋을 담는 컨트롤러 클래스입니다.
 * 네이티브 광고 에셋을 담은 view를 [assetsContainer]에 담아야 합니다.
 * @property assetsContainer 네이티브 광고 에셋을 담은 view를 포함하는 [ViewGroup]
 * @property callToActionView '행동 유도(Call To Action)' 뷰
 * @property titleView '광고 제목' 텍스트 뷰
 * @property bodyView '광고 본문' 텍스트 뷰
 * @property advertiserView '광고주' 텍스트 뷰
 * @property socialContextView '소셜 컨텍스트' 텍스트 뷰
 * @property iconView 광고 아이콘 이미지
 * @property mediaView 광고 미디어
 * @property noticeView 광고 고지 뷰
 * @property adChoicesView 광고 AdChoices 뷰
 * @property extraTextViews 광고에서 제공하는 추가 텍스트 뷰
 * @property extraImageViews 광고에서 제공하는 추가 이미지 뷰
 */
class GfpNativeAdView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : FrameLayout(context, attrs, defStyleAttr), ViewExtensions, AdDebugInfoProvider {
    companion object {
        private val LOG_TAG = GfpNativeAdView::class.java.simpleName

        const val ASSETS_CONTAINER_NOT_ASSIGNED_MESSAGE = "Assets container(ViewGroup) has not been assigned yet."
        const val ADCHOICES_NOT_ASSIGNED_MESSAGE = "AdChoicesView has not been assigned yet."
        const val NATIVE_API_REQUIRED_MESSAGE = "NativeNormalApi object is required."
    }

    var advertiserView: View? = null
    var titleView: View? = null
    var bodyView: View? = null
    var callToActionView: View? = null
    var iconView: ImageView? = null
    var mediaView: GfpMediaView? = null
    var socialContextView: View? = null
    var adChoicesView: GfpAdChoicesView? = null
    var assetsContainer: ViewGroup? = null
    var noticeView: View? = null
    private val extraTextViews = mutableMapOf<String, View>()
    private val extraImageViews = mutableMapOf<String, ImageView>()

    @VisibleForTesting
    internal var api: NativeNormalApi? = null

    // additionalContainer 가 항상 최상단에 유지되고 제거되지 않도록 뷰 계층 변경 작업을 처리한다.
    val additionalContainer = FrameLayout(context).apply {
        layoutParams = LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.MATCH_PARENT,
        )
    }

    private val touchTracker = DebuggerOpenActionDetector(this)

    /** @suppress */
    @field:RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    var isDebuggerDetectorEnabled: Boolean = true

    private var adCallId: String? = null

    init {
        addView(additionalContainer)
    }

    /** @suppress */
    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    override fun getAdCallIdForDebugger(): String? {
        return adCallId
    }

    /**
     * Every addView overload ends up here, including the call in init and the re-add in
     * removeAllViews, so additionalContainer is raised above each new child.
     */
    override fun addView(child: View?, index: Int, params: ViewGroup.LayoutParams?) {
        super.addView(child, index, params)
        // 뷰가 추가될 때마다 additionalContainer 뷰를 최상단으로 올린다.
        super.bringChildToFront(additionalContainer)
    }

    /**
     * Requests to remove additionalContainer are ignored without any error, so it cannot be
     * removed this way.
     */
    override fun removeView(view: View?) {
        if (additionalContainer != view) {
            super.removeView(view)
        }
    }

    /**
     * Clearing all children also drops additionalContainer, so it is added back at once and the
     * view is never left without it.
     */
    override fun removeAllViews() {
        super.removeAllViews()
        super.addView(additionalContainer)
    }

    override fun bringChildToFront(child: View?) {
        super.bringChildToFront(child)
        if (additionalContainer != child) {
            super.bringChildToFront(additionalContainer)
        }
    }

    /**
     * Only while isDebuggerDetectorEnabled is true, touches go to touchTracker before normal
     * dispatch. The result still comes from the normal dispatch, so tracking never consumes an
     * event.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (isDebuggerDetectorEnabled) {
            touchTracker.onTouch(this, ev)
        }
        return super.dispatchTouchEvent(ev)
    }

    /**
     * 주어진 이름의 추가 텍스트 뷰를 가져옵니다.
     *
     * @param key 가져올 추가 텍스트 뷰의 이름입니다.
     * @return 주어진 `key`와 연관된 `View` 객체, 또는 해당 이름의 `View`가 없는 경우 `null`입니다.
     * @see [extraTextViews]
     */
    fun getExtraTextView(key: String): View? {
        return extraTextViews[key]
    }

    /**
     * 주어진 이름으로 추가 텍스트 뷰를 설정합니다.
     *
     * @param key 추가 텍스트 뷰에 대한 이름입니다.
     * @param view 주어진 `key`와 연관된 `View` 객체이거나 또는 `null`은 해당 이름의 `View`를 제거합니다.
     * @see [extraTextViews]
     */
    fun setExtraTextView(key: String, view: View?) {
        // Null removes the key instead of storing null, so getClickableViews only ever copies real
        // views.
        if (view == null) {
            extraTextViews.remove(key)
        } else {
            extraTextViews[key] = view
        }
    }

    /**
     * 주어진 이름으로 추가 이미지 뷰를 가져옵니다.
     *
     * @param key 가져올 추가 이미지 뷰의 이름입니다.
     * @return 주어진 `key`와 연관된 `ImageView` 객체, 또는 해당 이름의 `ImageView`가 없는 경우 `null`입니다.
     * @see [extraImageViews]
     */
    fun getExtraImageView(key: String): ImageView? {
        return extraImageViews[key]
    }

    /**
     * 주어진 이름으로 추가 이미지 뷰를 설정합니다.
     *
     * @param key 추가 이미지 뷰에 대한 이름입니다.
     * @param view 주어진 `key`와 연관된 `ImageView` 객체이거나 또는 `null`은 해당 이름의 `ImageView`를 제거합니다.
     * @see [extraImageViews]
     */
    fun setExtraImageView(key: String, view: ImageView?) {
        // Same rule as setExtraTextView: null removes the key.
        if (view == null) {
            extraImageViews.remove(key)
        } else {
            extraImageViews[key] = view
        }
    }

    /**
     * [GfpNativeAdView]의 자식 뷰 중 주어진 tag와 일치하는 inner adview를 찾습니다.
     *
     * @param key 찾을 inner adview의 tag
     * @return tag가 일치하는 `ViewGroup` 객체, 또는 없는 경우 `null`
     */
    fun findInnerAdView(key: String): ViewGroup? {
        // Only direct children are checked, and tag is compared by equality with the String key,
        // so a non-String tag never matches.
        children.forEach {
            if (it is ViewGroup && it.tag == key) {
                return it
            }
        }
        return null
    }

    /**
     * A new map is built on each call. Fixed asset keys go in first, then extra text views, then
     * extra image views. An extra view under a fixed key such as "title", or a key used in both
     * extra maps, replaces the earlier entry. assetsContainer and adChoicesView are not included.
     */
    fun getClickableViews() = mutableMapOf<String, View>().apply {
        advertiserView?.let { this["advertiser"] = it }
        titleView?.let { this["title"] = it }
        bodyView?.let { this["body"] = it }
        callToActionView?.let { this["call_to_action"] = it }
        iconView?.let { this["icon"] = it }
        socialContextView?.let { this["social_context"] = it }
        mediaView?.let { this["main_image"] = it }
        noticeView?.let { this["notice"] = it }
        extraTextViews.forEach { this[it.key] = it.value }
        extraImageViews.forEach { this[it.key] = it.value }
    }

    fun setNativeAd(nativeAd: GfpNativeAd) {
        // These checks run before any state is changed.
        Validate.checkNotNull(assetsContainer, ASSETS_CONTAINER_NOT_ASSIGNED_MESSAGE)
        Validate.checkNotNull(adChoicesView, ADCHOICES_NOT_ASSIGNED_MESSAGE)

        val nativeApi: NativeNormalApi = Validate.checkNotNull(nativeAd.normalApi, NATIVE_API_REQUIRED_MESSAGE)

        // adCallId is stored even when the same-view early return below is taken.
        this.adCallId = nativeAd.adCallId

        val nativeAdView = nativeApi.trackedAdView
        // Setting an ad on the view that already tracks it does nothing more.
        if (nativeAdView == this) {
            NasLogger.i(LOG_TAG, "Same 'GfpNativeAdView' and 'NativeNormalApi', so no need to track it back.")
            return
        }

        // A given ad is tracked by one view at a time, so the view that tracked it before is
        // untracked and loses its api. The flag is true only when the inner ad view classes
        // differ.
        nativeAdView?.let {
            NasLogger.i(LOG_TAG, "There is a 'GfpNativeAdView' that was previously tracked by the given 'GfpNativeAd'.")
            val existingApi = nativeAdView.api
            existingApi?.untrackView(nativeAdView, existingApi.innerAdViewClass != nativeApi.innerAdViewClass)
            nativeAdView.api = null
        }

        // This view's own previous ad is untracked before the new one is attached.
        this.api?.let {
            it.untrackView(this, it.innerAdViewClass != nativeApi.innerAdViewClass)
            // 이전 광고가 설정한 아이콘 뷰의 배경을 해제한다.
            iconView?.background = null
        }
        this.api = nativeApi

        // Descriptions are only overwritten when alt text is present. A null leaves the previous
        // ad's description in place.
        nativeApi.getIconAltText()?.let { iconView?.contentDescription = it }
        nativeApi.getMediaAltText()?.let { mediaView?.contentDescription = it }

        // Tracking runs last, after the old ad is released and descriptions are set.
        nativeApi.trackView(this, getClickableViews())
    }
}
