/*
 * Builds the children of a GridLayout that shows slot ads, and places each child in the grid.
 * createTemplateView returns a stub view that inflates the slot's template layout. Once the stub
 * reports the inflated native ad view, bindSlotView binds the resolved ad to it.
 * createSlotLayoutParams turns a slot position into a grid cell using SlotLayoutAdapter's span
 * groups and span sizes. createPaddedLayoutParams builds on those params and adds dp margins,
 * converted to pixels. clearAssets resets the template view found under the shared
 * assets_container id.
 */
package com.naver.gfpsdk.internal.mediation.nativead

import android.content.Context
import android.graphics.Rect
import android.view.View
import android.widget.GridLayout
import com.naver.ads.util.ClickHandler
import com.naver.ads.util.DeviceUtils
import com.naver.ads.util.Validate
import com.naver.gfpsdk.GfpNativeAdOptions
import com.naver.gfpsdk.GfpNativeAdView
import com.naver.gfpsdk.internal.Orientation
import com.naver.gfpsdk.internal.mediation.nativead.NativeAdRenderer.NativeAdCallback
import com.naver.gfpsdk.internal.mediation.nda.nativead.template.slot.SlotNativeTemplateView
import com.naver.gfpsdk.mediation.nda.R

internal class NativeAdSlotGridLayouts {

    companion object {

        @JvmStatic
        fun createTemplateView(
            gridLayout: GridLayout,
            nativeAdOptions: GfpNativeAdOptions,
            callback: NativeAdCallback,
            resolvedAdForTemplate: SlotResolvedAd,
            clickHandler: ClickHandler,
        ): View {
            // The stub is returned at once as the grid child; binding waits until the inflated
            // listener fires with the GfpNativeAdView.
            val viewStub = AsyncNativeAdViewStub(gridLayout.context)
            viewStub.inflate2(gridLayout, resolvedAdForTemplate.slotNativeTemplate.layoutId)
            viewStub.addInflatedListener { nativeAdView ->
                bindSlotView(viewStub, nativeAdOptions, callback, resolvedAdForTemplate, clickHandler, nativeAdView)
            }
            return viewStub
        }

        fun createPaddedLayoutParams(
            context: Context,
            indexInSlots: Int,
            richMediaPaddingInDp: Rect,
            slotGrid: SlotLayoutAdapter,
        ): GridLayout.LayoutParams {
            // The result carries margins rather than padding. Rich-media edge gaps are applied
            // first, then the spacing between groups and between items in a group.
            val params = createSlotLayoutParams(indexInSlots, slotGrid)

            val renderingContext = slotGrid.slotsType.slotsRenderTo
            val spanGroupIndex = slotGrid.getSpanGroupIndex(indexInSlots)
            val isFirstInSpanGroup = slotGrid.getFirstPositionOfGroup(spanGroupIndex) == indexInSlots
            val isLastInSpanGroup = slotGrid.findLastPositionOfGroup(spanGroupIndex) == indexInSlots

            var leftPaddingInDP = 0f
            var topPaddingInDP = 0f
            var rightPaddingInDP = 0f
            var bottomPaddingInDP = 0f

            // Rich media groups get extra padding at both ends of the group
            if (renderingContext.isFullSpanGroup(spanGroupIndex)) {
                // In VERTICAL layout a group runs left to right, so its ends get left and right
                // gaps. HORIZONTAL uses top and bottom instead.
                when (slotGrid.orientation) {
                    Orientation.VERTICAL -> {
                        if (isFirstInSpanGroup) {
                            leftPaddingInDP = richMediaPaddingInDp.left.toFloat()
                        }
                        if (isLastInSpanGroup) {
                            rightPaddingInDP = richMediaPaddingInDp.right.toFloat()
                        }
                    }
                    Orientation.HORIZONTAL -> {
                        if (isFirstInSpanGroup) {
                            topPaddingInDP = richMediaPaddingInDp.top.toFloat()
                        }
                        if (isLastInSpanGroup) {
                            bottomPaddingInDP = richMediaPaddingInDp.bottom.toFloat()
                        }
                    }
                }
            }

            // Group 0 gets no leading gap, and neither does the first item of each group. For any
            // one item this step never writes the side the rich-media step wrote. For example, the
            // second item of group 1 in a VERTICAL layout gets top = verticalPadding and left =
            // horizontalPadding; its right keeps any rich-media value.
            when (slotGrid.orientation) {
                Orientation.VERTICAL -> {
                    if (spanGroupIndex != 0) {
                        topPaddingInDP = renderingContext.verticalPadding
                    }
                    if (!isFirstInSpanGroup) {
                        leftPaddingInDP = renderingContext.horizontalPadding
                    }
                }
                Orientation.HORIZONTAL -> {
                    if (spanGroupIndex != 0) {
                        leftPaddingInDP = renderingContext.horizontalPadding
                    }
                    if (!isFirstInSpanGroup) {
                        topPaddingInDP = renderingContext.verticalPadding
                    }
                }
            }
            params.setMargins(
                DeviceUtils.dpToPixels(context, leftPaddingInDP),
                DeviceUtils.dpToPixels(context, topPaddingInDP),
                DeviceUtils.dpToPixels(context, rightPaddingInDP),
                DeviceUtils.dpToPixels(context, bottomPaddingInDP),
            )
            return params
        }

        @JvmStatic
        fun clearAssets(gridLayout: GridLayout) {
            // Does nothing when no view with that id is under the grid.
            gridLayout.findViewById<SlotNativeTemplateView<*>>(R.id.assets_container)?.reset()
        }

        /**
         * The span group index becomes the row in VERTICAL layout and the column otherwise. The
         * span start is the sum of the span sizes of the earlier positions in the same group.
         */
        fun createSlotLayoutParams(position: Int, provider: SlotLayoutAdapter): GridLayout.LayoutParams {
            val spanGroupIndex = provider.getSpanGroupIndex(position)
            val spec = GridLayout.spec(spanGroupIndex, 1)

            var spanStartIndex = 0
            // Example: a group starts at position 3 with spans 1, 2, 1. For position 5 the loop
            // sums 4, and subtracting its own span of 1 gives a start of 3.
            for (i in provider.getFirstPositionOfGroup(spanGroupIndex)..position) {
                spanStartIndex += provider.getSpanSize(i)
            }
            spanStartIndex -= provider.getSpanSize(position)

            val spanStart = GridLayout.spec(spanStartIndex, provider.getSpanSize(position))

            return if (provider.orientation == Orientation.VERTICAL) {
                GridLayout.LayoutParams(spec, spanStart)
            } else {
                GridLayout.LayoutParams(spanStart, spec)
            }
        }

        private fun bindSlotView(
            viewStub: AsyncNativeAdViewStub,
            nativeAdOptions: GfpNativeAdOptions,
            callback: NativeAdCallback,
            resolvedAdForTemplate: SlotResolvedAd,
            clickHandler: ClickHandler,
            nativeAdView: GfpNativeAdView?,
        ) {
            // The listener's view parameter is nullable, so it is checked before binding.
            val nativeAdView = Validate.checkNotNull(nativeAdView)
            // The template root is found by the same id that clearAssets uses, inside the view the
            // stub inflated.
            val nativeTemplateView: SlotNativeTemplateView<*> = viewStub.findViewById(
                R.id.assets_container
            )
            nativeTemplateView.bindAndRenderView(
                nativeAdView,
                nativeAdOptions,
                callback,
                resolvedAdForTemplate,
                clickHandler,
            )
        }
    }
}
