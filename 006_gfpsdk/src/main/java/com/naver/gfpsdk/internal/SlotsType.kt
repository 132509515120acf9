package com.naver.gfpsdk.internal

import android.content.Context
import android.graphics.Rect
import android.util.TypedValue
import com.naver.gfpsdk.internal.mediation.nativead.PageIndicatorDecoration.StyleOptions

/**
 * The slot layouts of an NDA native ad, named by the ad style's slots type. Each one tells how
 * its slots are laid out (slotsRenderTo), how many spans a row or column has, the spacing
 * between slots, and which slot ads of the response it takes.
 */
internal enum class SlotsType(
    val key: String,
    val slotsRenderTo: RenderingContext,
) {
    SLIDE_HORIZONTAL_1("SLIDE_HORIZONTAL_1", RecyclerSlotsType(horizontalPadding = 8f)),
    SLIDE_HORIZONTAL_ONE_LINE(
        "SLIDE_HORIZONTAL_ONE_LINE",
        CollectionSlotsType(Orientation.HORIZONTAL, 1, horizontalPadding = 8f),
    ),
    AUTO_TRANSITION("AUTO_TRANSITION", PagerSlotsType()),
    COLLECTION_2(
        "COLLECTION_2",
        CollectionSlotsType(Orientation.VERTICAL, 2, horizontalPadding = 8f, verticalPadding = 12f),
    ),
    FULL_SLIDE_HORIZONTAL_1_INDICATOR_ON_MEDIA(
        "FULL_SLIDE_HORIZONTAL_1_INDICATOR_ON_MEDIA",
        CarouselSlotsType(StyleOptions(MediaPlacement.OnMedia), isFullSlide = true),
    ),
    SLIDE_HORIZONTAL_RETAIL_MEDIA(
        "SLIDE_HORIZONTAL_RETAIL_MEDIA",
        CarouselSlotsType(StyleOptions(MediaPlacement.BelowMedia), horizontalPadding = 8f),
    );

    fun getLayoutType(): RenderingContext = slotsRenderTo

    fun horizontalSpacing(context: Context): Int = dpToPixels(context, slotsRenderTo.horizontalPadding)

    fun verticalSpacing(context: Context): Int = dpToPixels(context, slotsRenderTo.verticalPadding)

    /**
     * A response fits when it holds at least one slot ad.
     */
    val validator: (List<PickedAd>?) -> Boolean = { slots -> !slots.isNullOrEmpty() }

    /**
     * The slot ads that this layout shows: those with an ad info, in response order.
     */
    val itemsSelector: (List<PickedAd>?) -> List<PickedAd> = { slots -> slots.orEmpty().filter { it.adInfo != null } }

    companion object {
        /**
         * Matching ignores case; a null or unknown type gives null.
         */
        @JvmStatic
        fun from(type: String?): SlotsType? = values().find { it.key.equals(type, ignoreCase = true) }

        /**
         * The slots type of an ad choices type; the creative type does not change it.
         */
        @JvmStatic
        fun fromType(type: String?, @Suppress("UNUSED_PARAMETER") creativeType: String?): SlotsType? = from(type)

        /**
         * The padding around rich media slots when the options give none: 16dp on the sides.
         */
        @JvmStatic
        fun defaultRichMediaPaddingInDp(): Rect = Rect(16, 0, 16, 0)

        private fun dpToPixels(context: Context, dp: Float): Int =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.resources.displayMetrics).toInt()
    }
}

/**
 * Turns the rich media padding of the ad options into the padding of a slots list.
 */
internal fun interface PaddingAdjuster {
    fun adjust(richMediaPaddingInDp: Rect): Rect

    companion object {
        /** The rich media padding as it is. */
        @JvmField
        val AS_IS = PaddingAdjuster { Rect(it) }

        /** Only the side paddings of the rich media padding. */
        @JvmField
        val SIDES_ONLY = PaddingAdjuster { Rect(it.left, 0, it.right, 0) }
    }
}

/**
 * How the slots of a slots type are laid out: the orientation of the list, the spans of a row
 * (or column), the size in spans of each slot, and the spacing between slots in dp
 * (horizontalPadding between columns, verticalPadding between rows).
 */
internal sealed class RenderingContext(
    val orientation: Orientation,
    private val spanCount: Int,
    val paddingAdjuster: PaddingAdjuster,
    val isFullSlide: Boolean,
    val horizontalPadding: Float,
    val verticalPadding: Float,
) {
    fun orientation(): Orientation = orientation

    fun spanCount(): Int = spanCount

    /** Every slot takes one span. */
    open fun spanSize(position: Int): Int = 1

    /** A group whose slots fill all spans on their own. */
    open fun isFullSpanGroup(spanGroupIndex: Int): Boolean = spanCount == 1

    /** Slots that take the whole width of the ad view, one at a time. */
    fun isFullWidth(): Boolean = isFullSlide
}

/**
 * Slots in a RecyclerView of the given spans (a collection), measured to fit the ad view. The
 * carousel, pager and recycler kinds below are collections too.
 */
internal open class CollectionSlotsType(
    orientation: Orientation,
    spanCount: Int,
    paddingAdjuster: PaddingAdjuster = PaddingAdjuster.SIDES_ONLY,
    isFullSlide: Boolean = false,
    horizontalPadding: Float = 0f,
    verticalPadding: Float = 0f,
) : RenderingContext(orientation, spanCount, paddingAdjuster, isFullSlide, horizontalPadding, verticalPadding)

/** A horizontally scrolled list of full-width slots with a page indicator. */
internal class CarouselSlotsType(
    val indicatorStyle: StyleOptions,
    isFullSlide: Boolean = false,
    horizontalPadding: Float = 0f,
) : CollectionSlotsType(Orientation.HORIZONTAL, 1, PaddingAdjuster.AS_IS, isFullSlide, horizontalPadding)

/** A horizontally paged list that snaps to one slot at a time. */
internal class PagerSlotsType : CollectionSlotsType(Orientation.HORIZONTAL, 1, PaddingAdjuster.AS_IS, true)

/** A horizontally scrolled list of slots with padding between them. */
internal class RecyclerSlotsType(horizontalPadding: Float) :
    CollectionSlotsType(Orientation.HORIZONTAL, 1, PaddingAdjuster.SIDES_ONLY, false, horizontalPadding)
