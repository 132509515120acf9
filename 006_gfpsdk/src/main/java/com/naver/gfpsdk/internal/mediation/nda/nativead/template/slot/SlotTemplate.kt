package com.naver.gfpsdk.internal.mediation.nda.nativead.template.slot

import android.view.ViewGroup
import androidx.annotation.LayoutRes
import com.naver.gfpsdk.internal.mediation.nativead.AsyncNativeAdViewStub
import com.naver.gfpsdk.internal.mediation.nativead.Identifiable
import com.naver.gfpsdk.internal.mediation.nativead.SlotResolvedAd
import com.naver.gfpsdk.internal.mediation.nativead.SlotViewHolder
import com.naver.gfpsdk.internal.mediation.nda.nativead.template.nativesimple.smartchannel.SmartChannelFlickingView
import com.naver.gfpsdk.internal.mediation.nda.nativead.template.slot.navertoday.NaverTodayView
import com.naver.gfpsdk.mediation.nda.R

/**
 * 슬롯별 커스텀 템플릿
 *
 * 각 템플릿별 템플릿 뷰 생성 정의
 */
internal enum class SlotTemplate(
    val visualKey: String,
    @LayoutRes val layoutId: Int,
    val viewType: Int,
    /**
     * 소재별 분기 처리를 위한 함수 값
     *
     * @param ViewGroup 슬롯 컨테이너
     * @param SlotResolvedAd 슬롯 소재
     * @return [SlotNativeTemplateView.AspectRatioCase] 상속 값
     */
    val caseFactory: (ViewGroup, SlotResolvedAd) -> SlotNativeTemplateView.AspectRatioCase?,
) : Identifiable {

    /**
     * 쇼핑 NDA
     */
    SHOPPING_NDA(
        caseFactory = ShoppingNdaView.Companion::create,
        visualKey = "1",
        layoutId = R.layout.gfp__ad__shopping_nda_view_container,
        viewType = 1,
    ),

    /**
     * 쇼핑 검색 광고
     */
    SHOPPING_SEARCH(
        caseFactory = ShoppingSearchView.Factory::create,
        visualKey = "2",
        layoutId = R.layout.gfp__ad__shopping_search_view_container,
        viewType = 2,
    ),

    /**
     * 쇼핑 1 + 3
     */
    SHOPPING_1PLUS3(
        caseFactory = Shopping1Plus3View.Companion::create,
        visualKey = "3",
        layoutId = R.layout.gfp__ad__shopping_1plus3_view_container,
        viewType = 3,
    ),

    /**
     * 네이버 투데이
     */
    NAVER_TODAY(
        caseFactory = NaverTodayView.Companion::create,
        visualKey = "4",
        layoutId = R.layout.gfp__ad__naver_today_view_container,
        viewType = 4,
    ),

    /**
     * 스마트채널 플리킹
     */
    SMART_CHANNEL_FLICKING(
        caseFactory = SmartChannelFlickingView.Companion::create,
        visualKey = "5",
        layoutId = R.layout.gfp__ad__smart_channel_flicking_view_container,
        viewType = 5,
    ),

    /**
     * 쇼핑 1+N
     */
    SHOPPING_1_PLUS_N(
        caseFactory = Shopping1PlusNView.Companion::create,
        visualKey = "6",
        layoutId = R.layout.gfp__ad__shopping_1plusn_view_container,
        viewType = 6,
    ),

    /**
     * 쇼핑 검색 광고 풀슬라이드
     */
    SHOPPING_SEARCH_FULLSLIDE(
        caseFactory = ShoppingSearchFullSlideView.Companion::create,
        visualKey = "7",
        layoutId = R.layout.gfp__ad__shopping_search_view_fullslide_container,
        viewType = 7,
    ),

    /**
     * 여행 NDA
     */
    TRAVELLING_NDA(
        caseFactory = TravellingNdaView.Companion::create,
        visualKey = "8",
        layoutId = R.layout.gfp__ad__travelling_nda_view_container,
        viewType = 8,
    ),

    /**
     * 인터랙션 콜렉션 슬라이드
     */
    INTERACTION_COLLECTION_SLIDE(
        caseFactory = InteractionCollectionSlideView.InteractionCollectionSlideCaseResolver::create,
        visualKey = "9",
        layoutId = R.layout.gfp__ad__interaction_collection_slide_container,
        viewType = 9,
    ),
    /**
     * The entry list ends here, and the member functions must follow it; new templates go above
     * with a fresh visual key and view type.
     */
    ;

    /**
     * The layout resource id doubles as this template's Identifiable id, so createView inflates
     * whatever layoutId names.
     */
    override val id: Int get() = layoutId

    /**
     * 슬롯 템플릿 뷰 생성
     *
     * @param parent 슬롯 컨테이너, 레이아웃으로서 표현된 템플릿 뷰를 포함한 부모 컨테이너
     * @return 새로 생성된 슬롯 템플릿 뷰 홀더
     */
    fun createView(parent: ViewGroup): SlotViewHolder {
        val context = parent.context
        // A new stub is created on every call, so each holder gets its own view.
        val asyncNativeAdViewStub = AsyncNativeAdViewStub(context)
        // The stub is given the parent and layout id; the holder below wraps the stub itself.
        asyncNativeAdViewStub.inflate2(parent, id)
        return SlotViewHolder(asyncNativeAdViewStub)
    }

    /**
     * Both lookups scan entries in declaration order and return the first match, or null when no
     * entry matches; a duplicated key or view type would make later entries unreachable.
     */
    companion object {
        /**
         * 비주얼 키에 해당하는 슬롯 템플릿 탐색
         *
         * @param visualKey 비주얼 키
         * @return 비주얼 키에 해당하는 슬롯 템플릿, 존재하지 않는 경우 null
         */
        @JvmStatic
        fun findByVisualKey(visualKey: String) = entries.find { it.visualKey == visualKey }

        /**
         * 뷰 타입에 해당하는 슬롯 템플릿 탐색
         *
         * @param viewType 뷰 타입
         * @return 뷰 타입에 해당하는 슬롯 템플릿, 존재하지 않는 경우 null
         */
        @JvmStatic
        fun findByViewType(viewType: Int) = entries.find { it.viewType == viewType }
    }
}
