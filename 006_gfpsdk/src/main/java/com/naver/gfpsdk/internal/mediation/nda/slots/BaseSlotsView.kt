/*
 * Renders a list of slot ads inside one frame, using either a RecyclerView or a GridLayout, and
 * sets up viewable and 1px impression tracking for them. bind decides the container, applies
 * corner radius, margins, decorations and padding, and stores a SlotLayoutAdapter in slotGrid. It
 * then runs setupRecyclerView or setupGridLayout, each of which returns an exposure observer.
 * onMeasure and SlotGridLayoutManager read slotGrid and padding to size the frame and each slot,
 * so slot sizing only takes effect after bind. SlotTouchInterceptor writes the horizontal scroll
 * flags that both canScrollHorizontally overrides read, and release disconnects observers and
 * clears the bound state.
 */
package com.naver.gfpsdk.internal.mediation.nda.slots

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.GridLayout
import androidx.annotation.VisibleForTesting
import androidx.core.view.children
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import com.naver.ads.NasLogger
import com.naver.ads.ui.NasFrameLayout
import com.naver.ads.util.ClickHandler
import com.naver.ads.util.DeviceUtils
import com.naver.ads.util.MeasureUtils
import com.naver.ads.visibility.ViewObserver
import com.naver.gfpsdk.GfpNativeAdOptions
import com.naver.gfpsdk.ResolvedTheme
import com.naver.gfpsdk.internal.CarouselSlotsType
import com.naver.gfpsdk.internal.ClickTrackingUtils
import com.naver.gfpsdk.internal.CollectionSlotsType
import com.naver.gfpsdk.internal.DensityConverter
import com.naver.gfpsdk.internal.Impression
import com.naver.gfpsdk.internal.Orientation
import com.naver.gfpsdk.internal.PagerSlotsType
import com.naver.gfpsdk.internal.RecyclerSlotsType
import com.naver.gfpsdk.internal.SlotsType
import com.naver.gfpsdk.internal.DebuggerOpenActionDetector
import com.naver.gfpsdk.internal.mediation.nativead.ClipPathItemDecoration
import com.naver.gfpsdk.internal.mediation.nativead.ExposureObserverContext
import com.naver.gfpsdk.internal.mediation.nativead.NativeAdRenderer
import com.naver.gfpsdk.internal.mediation.nativead.NativeAdSlotGridLayouts
import com.naver.gfpsdk.internal.mediation.nativead.PageIndicatorDecoration
import com.naver.gfpsdk.internal.mediation.nativead.PaddingItemDecoration
import com.naver.gfpsdk.internal.mediation.nativead.RecyclerAdHandler
import com.naver.gfpsdk.internal.mediation.nativead.ResolvedAd2
import com.naver.gfpsdk.internal.mediation.nativead.SlotAdapter
import com.naver.gfpsdk.internal.mediation.nativead.SlotGridItemDecoration
import com.naver.gfpsdk.internal.mediation.nativead.SlotLayoutAdapter
import com.naver.gfpsdk.internal.mediation.nativead.SlotResolvedAd
import com.naver.gfpsdk.internal.mediation.nativead.ViewGroupImpressionObserver
import com.naver.gfpsdk.internal.mediation.nativead.ViewObserverFactory
import com.naver.gfpsdk.mediation.nda.R

/**
 * Abstract base class for all slots rendering implementations.
 */
internal abstract class BaseSlotsView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    protected val resolvedTheme: ResolvedTheme = ResolvedTheme.SYSTEM,
) : NasFrameLayout(context, attrs, defStyleAttr),
    DensityConverter {

    /**
     * Container used when the slot type renders to CollectionSlotsType or is COLLECTION_2;
     * subclasses supply the instance.
     */
    abstract val slotsRecyclerView: RecyclerView
    /**
     * Container used for every other slot type; bind hides whichever of the two views it does not
     * use.
     */
    abstract val slotsGridLayout: GridLayout

    /**
     * Set only by setupRecyclerView; release empties its list and onMeasure uses it to redraw
     * items after a width change.
     */
    var adapter: SlotAdapter? = null
    /**
     * Created in bind and cleared in release; while null, onMeasure skips slot sizing and
     * SlotGridLayoutManager falls back to normal child measuring.
     */
    var slotGrid: SlotLayoutAdapter? = null
    /**
     * Padding in dp that onMeasure hands to the size calculations; applySlotsPadding overwrites it
     * with the adjusted value, and onMeasure uses the default rich-media padding when it is null.
     */
    var padding: Rect? = null
    /**
     * Kept only when some slot has viewable or 1px impressions, so that release can disconnect it.
     */
    var exposureObserver: ViewObserver? = null
    /**
     * Kept only when a prerenderable RecyclerAdHandler decoration exists; it toggles those
     * handlers as the RecyclerView enters and leaves view.
     */
    var impressionObserver: ViewObserver? = null
    private val touchHandler = DebuggerOpenActionDetector(this)
    /**
     * True from ACTION_DOWN until ACTION_UP or ACTION_CANCEL inside a collection RecyclerView;
     * while true, both canScrollHorizontally overrides use custom answers.
     */
    var horizontalScrollOverride = false
    /**
     * Whether the current touch began inside the RecyclerView's padded content area; read only
     * while horizontalScrollOverride is true.
     */
    var horizontalScrollable = true
    /**
     * Margin saved when no MarginLayoutParams exist yet; onAttachedToWindow applies it and then
     * clears it.
     */
    private var pendingMargin: Rect? = null
    /**
     * Zero means the view has not been measured yet, so the first measure pass never counts as a
     * width change.
     */
    private var lastMeasuredWidth = 0

    /** 슬롯 타입에 맞는 아이템 데코레이션을 RecyclerView에 추가한다. */
    fun addSlotDecorations(slotsType: SlotsType) {
        // 데코레이션은 RecyclerView에만 적용.
        val decoration: List<RecyclerView.ItemDecoration> = when (val type = slotsType.slotsRenderTo) {
            is CarouselSlotsType -> listOf(
                PageIndicatorDecoration(
                    resolvedTheme,
                    type.indicatorStyle,
                ),
                ClipPathItemDecoration(),
            )

            is RecyclerSlotsType -> listOf(PaddingItemDecoration(slotsRecyclerView.context))

            else -> emptyList()
        }
        // Existing decorations are removed first so that binding again does not stack a second
        // indicator, clip or padding decoration.
        while (slotsRecyclerView.itemDecorationCount > 0) slotsRecyclerView.removeItemDecorationAt(0)
        decoration.forEach { slotsRecyclerView.addItemDecoration(it) }
    }

    /** SlotLayoutAdapter를 생성한다. */
    protected open fun createSlotGrid(slotsType: SlotsType, slots: List<SlotResolvedAd>): SlotLayoutAdapter =
        SlotLayoutAdapter(this, slotsType, slots)

    /** RecyclerView에 패딩을 적용한다. */
    protected fun applySlotsPadding(slotsType: SlotsType, nativeAdOptions: GfpNativeAdOptions, slots: List<SlotResolvedAd>) {
        val slotsRenderTo = slotsType.slotsRenderTo
        slotsRecyclerView.clipToPadding = false
        // The render type's paddingAdjuster can change the caller's rich-media padding before it
        // is turned into pixels.
        val paddingInDp = slotsRenderTo.paddingAdjuster.adjust(
            nativeAdOptions.richMediaPaddingInDp,
        )

        val left = dpToPx(this, paddingInDp.left.toFloat())
        val top = dpToPx(this, paddingInDp.top.toFloat())
        val right = dpToPx(this, paddingInDp.right.toFloat())
        // bottom padding은 슬롯 데코레이션(인디케이터 등)에 따라 늘어날 수 있다.
        val bottom = dpToPx(this, paddingInDp.bottom.toFloat()) + (
            getSlotDecorations(slotsRecyclerView)
                .sumOf { slotDecoration -> slotDecoration.findSlotIndex(slotsRecyclerView, slots) }
            )
        // The bottom pixel padding adds the sum of findSlotIndex over every RecyclerAdHandler
        // decoration. This only counts decorations already added, so addSlotDecorations must run
        // first. The adjusted dp rect, not the raw option, is stored for onMeasure.
        padding = paddingInDp
        slotsRecyclerView.setPadding(left, top, right, bottom)
    }

    /** GridLayout에 패딩을 적용한다. */
    protected fun applyRichMediaPadding(slotsType: SlotsType, nativeAdOptions: GfpNativeAdOptions) {
        val slotsRenderTo = slotsType.slotsRenderTo
        val paddingInDp = nativeAdOptions.richMediaPaddingInDp

        val left = dpToPx(this, paddingInDp.left.toFloat())
        val top = dpToPx(this, paddingInDp.top.toFloat())
        val right = dpToPx(this, paddingInDp.right.toFloat())
        val bottom = dpToPx(this, paddingInDp.bottom.toFloat())

        // Full-slide grids get all four paddings. A vertical collection grid gets only top and
        // bottom, and a horizontal one only left and right. With padding 16,8,16,8 dp, a
        // horizontal grid gets 16 dp left and right and zero top and bottom.
        if (slotsRenderTo.isFullSlide) { // FullSlide 타입
            slotsGridLayout.setPadding(left, top, right, bottom)
        } else if (slotsRenderTo.orientation == Orientation.VERTICAL) { // 세로 Collection 그리드
            // 상하 패딩만 부여
            slotsGridLayout.setPadding(0, top, 0, bottom)
        } else { // 가로 Collection 그리드
            // 좌우 패딩만 부여
            slotsGridLayout.setPadding(left, 0, right, 0)
        }
    }

    /**
     * Returns null when the slot has no asset under this key; otherwise it returns the asset's
     * impressions that match the predicate, which may be an empty list.
     */
    private fun SlotResolvedAd.getViewableImpressions(predicate: (Impression) -> Boolean): List<Impression>? =
        getSlotAsset("slot_viewable_imp")?.impressions?.filter(predicate)

    private fun SlotResolvedAd.getImpressionsFor1px(predicate: (Impression) -> Boolean): List<Impression>? =
        getSlotAsset("slot_impression_1px")?.impressions?.filter(predicate)

    /** 좌우 마진을 적용하고, 아직 MarginLayoutParams가 없으면 부착 시점으로 미룬다. */
    private fun applyMarginsToLayout(richMediaPaddingInDp: Rect) {
        // Only the horizontal margins are set; assigning layoutParams again makes the parent pick
        // up the change.
        val params = layoutParams as? ViewGroup.MarginLayoutParams
        if (params != null) {
            params.leftMargin = dpToPx(this, richMediaPaddingInDp.left.toFloat())
            params.rightMargin = dpToPx(this, richMediaPaddingInDp.right.toFloat())
            layoutParams = params
        } else {
            pendingMargin = richMediaPaddingInDp
        }
    }

    /** 터치 위치가 패딩 안쪽 영역에 있는지 확인한다. */
    private fun View.isTouchInPadding(ev: MotionEvent): Boolean =
        Rect(
            paddingLeft,
            paddingTop,
            width - paddingRight,
            height - paddingBottom,
        ).contains(ev.x.toInt(), ev.y.toInt())

    /**
     * Collects the decorations at indexes 0 until itemDecorationCount that are RecyclerAdHandler;
     * returns an empty list when there are none.
     */
    private fun getSlotDecorations(recyclerView: RecyclerView): List<RecyclerAdHandler> =
        0.until(recyclerView.itemDecorationCount).map(recyclerView::getItemDecorationAt).filterIsInstance<RecyclerAdHandler>()

    /** SlotResolvedAd 목록을 뷰에 바인딩하고 노출/클릭 트래킹을 설정한다. */
    fun bind(
        slotsType: SlotsType,
        resolvedAd: ResolvedAd2,
        clickHandler: ClickHandler,
        nativeAdOptions: GfpNativeAdOptions,
        callback: NativeAdRenderer.NativeAdCallback,
    ) {
        // The slot list is used, in the same order, by the adapter or grid, by the impression
        // callbacks (indexed by visible item id) and by the padding calculation.
        val slots = resolvedAd.slotAds

        padding = nativeAdOptions.richMediaPaddingInDp
        // The corner radius is reset on every bind so a rounded corner from an earlier
        // AUTO_TRANSITION bind does not carry over.
        setCornerRadius(0f)
        // This same condition decides the container in the visibility step below and again in
        // onMeasure, so the three places must stay in agreement.
        if (slotsType.slotsRenderTo is CollectionSlotsType ||
            slotsType == SlotsType.COLLECTION_2
        ) {
            val cornerRadius = getDimension(
                this,
                R.dimen.gfp__ad__main_media_corner_radius,
            )
            val contentRichMediaPaddingInDp = nativeAdOptions.richMediaPaddingInDp
            when (slotsType) {
                // Only these two slot types take horizontal margins from the rich-media padding;
                // other collection types rely on RecyclerView padding alone.
                SlotsType.FULL_SLIDE_HORIZONTAL_1_INDICATOR_ON_MEDIA -> applyMarginsToLayout(contentRichMediaPaddingInDp)

                SlotsType.AUTO_TRANSITION -> {
                    // When a call-to-action text exists, only the top corners are rounded;
                    // otherwise all four are.
                    if (resolvedAd.getTextAsset("call_to_action") != null) {
                        setCornerRadius(
                            cornerRadius,
                            cornerRadius,
                            0f,
                            0f,
                        )
                    } else {
                        setCornerRadius(cornerRadius, cornerRadius, cornerRadius, cornerRadius)
                    }
                    applyMarginsToLayout(contentRichMediaPaddingInDp)
                }

                else -> Unit
            }

            // Decorations must be in place before applySlotsPadding, which sums values taken from
            // them to get the bottom padding.
            addSlotDecorations(slotsType)

            applySlotsPadding(slotsType, nativeAdOptions, slots)
        } else {
            applyRichMediaPadding(slotsType, nativeAdOptions)
        }

        // slotGrid is assigned before either setup method runs; both non-null assertions below
        // depend on this assignment.
        slotGrid = createSlotGrid(slotsType, slots)

        // Both containers are hidden first, and only the one for this slot type is shown again, so
        // a view reused for another type does not show stale content.
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        slotsRecyclerView.visibility = GONE
        slotsGridLayout.visibility = GONE
        val exposureObserver = if (slotsType.slotsRenderTo is CollectionSlotsType ||
            slotsType == SlotsType.COLLECTION_2
        ) {
            slotsRecyclerView.visibility = VISIBLE
            // setupRecyclerView returns the observer for this container; it starts observing only
            // if the check below passes.
            setupRecyclerView(slotGrid!!, slots, clickHandler, nativeAdOptions, callback) // slotGrid는 위에서 할당
        } else {
            slotsGridLayout.visibility = View.VISIBLE
            setupGridLayout(slotGrid!!, slots, clickHandler, nativeAdOptions, callback)
        }
        // The observer is started only when at least one slot has a non-empty viewable or 1px
        // impression list; otherwise it is neither observed nor stored.
        if (slots.any { slot ->
                slot.getViewableImpressions { it.isViewable() }?.isNotEmpty() == true ||
                    slot.getImpressionsFor1px { it.is1px() }?.isNotEmpty() == true
            }
        ) {
            exposureObserver.observe()
            this.exposureObserver = exposureObserver
        }

        val adHandlers = getSlotDecorations(slotsRecyclerView).filter(RecyclerAdHandler::isPrerenderable)
        // When the RecyclerView becomes intersecting, each prerenderable handler gets onAttach;
        // when it stops intersecting, each gets onRecycle.
        if (adHandlers.any(RecyclerAdHandler::isPrerenderable)) {
            val impressionObserver = ViewObserver.addExposureChangeObserver(
                slotsRecyclerView,
            ) { _, newEntry ->
                if (newEntry.isIntersecting) {
                    adHandlers.forEach { it.onAttach() }
                } else {
                    adHandlers.forEach { it.onRecycle() }
                }
            }
            impressionObserver.observe()
            this.impressionObserver = impressionObserver
        }
    }

    /**
     * Sets up the RecyclerView path and returns an exposure observer that is not yet observing;
     * bind decides whether to start it.
     */
    @VisibleForTesting
    fun setupRecyclerView(
        slotGrid: SlotLayoutAdapter,
        slots: List<SlotResolvedAd>,
        clickHandler: ClickHandler,
        nativeAdOptions: GfpNativeAdOptions,
        callback: NativeAdRenderer.NativeAdCallback,
    ): ViewObserver {
        // 1. 렌더링 타입 확인
        val slotsRenderTo = slotGrid.slotsType.slotsRenderTo

        // 2. 터치 인터셉터 설정 (Collection 타입)
        if (slotsRenderTo is CollectionSlotsType) {
            // In collection types, the interceptor decides per touch whether horizontal scrolling
            // is allowed.
            slotsRecyclerView.addOnItemTouchListener(SlotTouchInterceptor())
        }

        // 3. 스냅 헬퍼 설정 (페이저 타입)
        if (slotsRenderTo is PagerSlotsType && slotsRecyclerView.onFlingListener == null) {
            // PagerSnapHelper.attachToRecyclerView throws when another OnFlingListener is already
            // set, so the null check prevents a second attach when the view is bound again.
            PagerSnapHelper().attachToRecyclerView(slotsRecyclerView)
        }

        // 4. 레이아웃 매니저 설정
        slotsRecyclerView.layoutManager = SlotGridLayoutManager(
            context,
            slotGrid.spanCount,
            slotGrid.getOrientationFlag(), // orientation 설정
            false,
        ).apply {
            // The span size for each position comes from slotGrid, so items can span several
            // columns or rows.
            spanSizeLookup = SlotSpanSizeLookup(slotGrid)
        }

        // 5. 아이템 데코레이션 설정
        slotsRecyclerView.addItemDecoration(SlotGridItemDecoration(slotGrid))

        // 6. 스크롤 설정 (세로 스크롤인 경우 중첩 스크롤 비활성화)
        if (slotGrid.getOrientationFlag() == RecyclerView.VERTICAL) {
            // A vertical slot list does not scroll nested with the parent, which lets an enclosing
            // scroll container take those gestures.
            slotsRecyclerView.isNestedScrollingEnabled = false
        }

        // One observer watches the RecyclerView with two configs, a viewable one and a 1px one,
        // both built over the same slot list.
        val slotsRecyclerViewObserver = ViewObserverFactory.observeRecyclerView(
            slotsRecyclerView,
            ViewGroupImpressionObserver(
                listOf(
                    createViewableConfig(slots),
                    createImpressionConfig(slots),
                ),
            ),
        )

        // 7. 어댑터 설정
        SlotAdapter(
            clickHandler,
            nativeAdOptions,
            slotGrid,
            callback,
        ).also {
            adapter = it
            slotsRecyclerView.adapter = it
            // The adapter is stored before submitList so that release and onMeasure can reach it.
            it.submitList(slots)
        }

        return slotsRecyclerViewObserver
    }

    /** GridLayout에 슬롯 템플릿 뷰를 개별 추가한다. */
    @VisibleForTesting
    fun setupGridLayout(
        slotGrid: SlotLayoutAdapter,
        slots: List<SlotResolvedAd>,
        clickHandler: ClickHandler,
        nativeAdOptions: GfpNativeAdOptions,
        callback: NativeAdRenderer.NativeAdCallback,
    ): ViewObserver {
        // 뷰 추가
        slots.forEachIndexed { index, slot ->
            try {
                // Each slot gets its own template view, with layout params computed from its
                // index, the padding and slotGrid.
                slotsGridLayout.addView(
                    NativeAdSlotGridLayouts.createTemplateView(
                        slotsGridLayout,
                        nativeAdOptions,
                        callback,
                        slot,
                        clickHandler,
                    ),
                    NativeAdSlotGridLayouts.createPaddedLayoutParams(
                        context,
                        index,
                        nativeAdOptions.richMediaPaddingInDp,
                        slotGrid,
                    ),
                )
            } catch (t: Throwable) {
                // A slot whose view cannot be created is logged and skipped. The following slots
                // still get layout params based on their own index, so the grid may be left with a
                // gap.
                NasLogger.w(
                    "SlotsView",
                    "Can't add a view in GridLayout " +
                        "(Template: ${slot.slotNativeTemplate}, Error: ${t.message})",
                )
            }
        }

        // As in the RecyclerView path, the observer is returned unstarted for bind to decide on.
        return ViewObserverFactory.observeGridLayout(
            slotsGridLayout,
            ViewGroupImpressionObserver(
                listOf(
                    createViewableConfig(slots),
                    createImpressionConfig(slots),
                ),
            ),
        )
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Each touch event goes to the debugger detector before normal dispatch; its result does
        // not affect what dispatch returns.
        touchHandler.onTouch(this, ev)
        return super.dispatchTouchEvent(ev)
    }

    /**
     * Applies a margin that applyMarginsToLayout could not set earlier. It stays pending if the
     * params are still not MarginLayoutParams.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // 부착 전에 적용하지 못한 마진을 적용한다.
        pendingMargin?.let { margin ->
            (layoutParams as? ViewGroup.MarginLayoutParams)?.let {
                it.leftMargin = dpToPx(this, margin.left.toFloat())
                it.rightMargin = dpToPx(this, margin.right.toFloat())
                layoutParams = it
                pendingMargin = null
            }
        }
    }

    /** 뷰와 그 자식 슬롯 뷰에서 모든 리소스를 정리한다. */
    fun release() {
        // Submitting null empties the adapter. The grid's assets are cleared and both observers
        // are disconnected and dropped, so a later bind starts from clean state.
        adapter?.submitList(null)
        NativeAdSlotGridLayouts.clearAssets(slotsGridLayout)
        exposureObserver?.disconnect()
        exposureObserver = null
        impressionObserver?.disconnect()
        impressionObserver = null
        slotGrid = null
        padding = null
        pendingMargin = null
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // 1. 측정 모드 및 크기 계산
        val widthMode = MeasureSpec.getMode(widthMeasureSpec)
        // When width is unspecified, the screen width is used, or 0 if it is not available.
        val widthSize = if (widthMode == MeasureSpec.AT_MOST || widthMode == MeasureSpec.EXACTLY) {
            MeasureSpec.getSize(widthMeasureSpec)
        } else {
            DeviceUtils.getScreenWidthInPixels(context) ?: 0
        }

        val heightSpecSize = MeasureSpec.getSize(heightMeasureSpec)
        val heightMode = MeasureSpec.getMode(heightMeasureSpec)
        // -1 marks a height that is not fixed; it is passed on to calculateItemSizesForParent as
        // heightSize.
        val heightSize = if (heightMode == MeasureSpec.EXACTLY) {
            heightSpecSize
        } else {
            -1
        }

        // 2. 기본 측정 설정
        var requiredHeight = -1
        // A provisional size is set first, with negatives clamped to 0, so a measured size exists
        // even when slotGrid is null.
        setMeasuredDimension(widthSize.coerceAtLeast(0), heightSize.coerceAtLeast(0))

        // 3. 레이아웃 처리
        if (slotGrid != null) {
            // This picks the same container bind made visible, using the same slot type test.
            val slotsRenderTo = slotGrid!!.slotsType.slotsRenderTo

            // 3.1 그리드 타입 선택
            val view = if (slotsRenderTo !is CollectionSlotsType &&
                slotGrid!!.slotsType != SlotsType.COLLECTION_2
            ) {
                slotsGridLayout
            } else {
                slotsRecyclerView
            }

            // 3.2 높이 및 슬롯 크기 계산
            val paddingInDp = padding ?: SlotsType.defaultRichMediaPaddingInDp()

            // The height the slots need comes from slotGrid, given the container, width, raw
            // height spec size and dp padding.
            requiredHeight = slotGrid!!.calculateRequiredHeight(
                view,
                widthSize,
                heightSpecSize,
                paddingInDp,
            )

            // Per-slot sizes; only the GridLayout branch applies them here, while the RecyclerView
            // reads slotGrid.itemSizes through its layout manager.
            val slotSizes = slotGrid!!.calculateItemSizesForParent(
                view,
                widthSize,
                heightSize,
                requiredHeight,
                paddingInDp,
            )

            // For a RecyclerView, a width change after the first measure redraws every item with
            // the "size_changed" payload; for example, going from 1080 to 720 px notifies items 0
            // to itemCount-1, while the first 1080 px pass does not.
            if (view is RecyclerView) {
                // 3.3 리사이클러뷰 처리
                val hasWidthChanged = lastMeasuredWidth != 0 && lastMeasuredWidth != widthSize
                lastMeasuredWidth = widthSize

                if (hasWidthChanged) {
                    adapter?.let { adapter ->
                        val itemCount = adapter.itemCount
                        if (itemCount > 0) {
                            adapter.notifyItemRangeChanged(
                                0,
                                itemCount,
                                "size_changed",
                            )
                        }
                    }
                }
            } else {
                // 3.4 그리드 뷰 크기 조정
                view.children.forEachIndexed { index, child ->
                    if (index < slotSizes.size) {
                        // Children past the end of slotSizes keep their existing layout params.
                        val size = slotSizes[index]
                        child.layoutParams.width = size.width.toInt()
                        child.layoutParams.height = size.height.toInt()
                    }
                }
            }
        }

        // 4. 최종 크기 설정
        val finalHeight =
            if (heightMode == MeasureSpec.EXACTLY) {
                // An EXACTLY height wins. Otherwise the required height is used: with AT_MOST 500
                // and a required height of 320, the final height is 320. With no slotGrid, the
                // value stays -1 and is clamped to 0.
                heightSize
            } else {
                requiredHeight.coerceAtLeast(0)
            }

        // 5. 측정
        MeasureUtils.measureAtMost(slotsRecyclerView, widthSize, finalHeight)
        // Both containers are measured, including the hidden one, with the same width and final
        // height.
        MeasureUtils.measureAtMost(slotsGridLayout, widthSize, finalHeight)

        // 6. 최종 크기 설정
        setMeasuredDimension(widthSize, finalHeight)
    }

    /**
     * A slot counts as viewable once at least 50% of it has been visible for 1000 ms; each visible
     * item id is used as an index into slots, and that slot's viewable impressions are tracked if
     * there are any.
     */
    @VisibleForTesting
    fun createViewableConfig(slots: List<SlotResolvedAd>) = ExposureObserverContext(
        callback = { _, newEntry ->
            newEntry.getVisibleItemIds().forEach { visibleItemId ->
                val assets = slots[visibleItemId.toInt()].getViewableImpressions { it.isViewable() }
                if (assets != null && assets.isNotEmpty()) {
                    ClickTrackingUtils.track(assets)
                }
            }
        },
        childViewCount = slots.size,
        visibilityTimeMillis = 1000L,
        visibilityRatio = 0.5,
    )

    /**
     * Fires as soon as 1 px of a slot is visible, with no minimum time, and tracks that slot's 1px
     * impressions.
     */
    @VisibleForTesting
    fun createImpressionConfig(slots: List<SlotResolvedAd>) = ExposureObserverContext(
        callback = { _, newEntry ->
            newEntry.getVisibleItemIds().forEach { visibleItemId ->
                val assets = slots[visibleItemId.toInt()].getImpressionsFor1px { it.is1px() }
                if (assets != null && assets.isNotEmpty()) {
                    ClickTrackingUtils.track(assets)
                }
            }
        },
        childViewCount = slots.size,
        visibilityTimeMillis = 0,
        visibilityPx = 1,
    )

    /**
     * During a touch inside a collection RecyclerView, the frame reports that it can scroll in
     * either direction whenever the RecyclerView can scroll either way, whatever direction is
     * asked.
     */
    override fun canScrollHorizontally(direction: Int): Boolean {
        return if (horizontalScrollOverride) {
            slotsRecyclerView.run {
                canScrollHorizontally(1) || canScrollHorizontally(-1)
            }
        } else {
            super.canScrollHorizontally(direction)
        }
    }

    /** 미리 계산된 슬롯 크기로 자식을 측정하는 GridLayoutManager. */
    inner class SlotGridLayoutManager(
        context: Context,
        spanCount: Int,
        orientation: Int,
        reverseLayout: Boolean,
    ) : GridLayoutManager(context, spanCount, orientation, reverseLayout) {
        /**
         * When slotGrid has a precomputed size for this adapter position, the child is measured to
         * exactly that size; with no slotGrid or no entry at that index, normal measuring is used.
         */
        override fun measureChildWithMargins(child: View, widthUsed: Int, heightUsed: Int) {
            val position = getPosition(child)
            val size = slotGrid?.itemSizes?.getOrNull(position)
            if (size != null) {
                // 미리 계산된 크기로 고정
                MeasureUtils.measureExactly(child, size.width.toInt(), size.height.toInt())
            } else {
                // 정상 측정
                super.measureChildWithMargins(child, widthUsed, heightUsed)
            }
        }

        /**
         * During an intercepted touch, horizontal scrolling is allowed only if the touch began
         * inside the padded content area.
         */
        override fun canScrollHorizontally(): Boolean {
            return if (horizontalScrollOverride) {
                horizontalScrollable
            } else {
                super.canScrollHorizontally()
            }
        }
    }

    /** 터치 시작 위치에 따라 가로 스크롤 허용 여부를 정한다. */
    inner class SlotTouchInterceptor : RecyclerView.SimpleOnItemTouchListener() {

        /**
         * Never takes over the gesture because it returns false; it only updates the shared scroll
         * flags. On ACTION_DOWN it turns the override on and records whether the touch began
         * inside the padding bounds, and on ACTION_UP or ACTION_CANCEL it turns the override off.
         */
        override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
            when (e.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    horizontalScrollOverride = true
                    horizontalScrollable = rv.isTouchInPadding(e)
                }

                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL ->
                    horizontalScrollOverride = false
            }
            return false
        }
    }

    /**
     * Passes span size lookups straight to slotGrid.getSpanSize.
     */
    class SlotSpanSizeLookup(val slotGrid: SlotLayoutAdapter) :
        GridLayoutManager.SpanSizeLookup() {
        override fun getSpanSize(position: Int): Int {
            return slotGrid.getSpanSize(position)
        }
    }

    /** BaseSlotsView를 생성하는 팩토리. */
    fun interface SlotsViewFactory {
        /**
         * Builds a concrete slots view for the given context and resolved theme.
         */
        fun create(context: Context, resolvedTheme: ResolvedTheme): BaseSlotsView
    }
}
