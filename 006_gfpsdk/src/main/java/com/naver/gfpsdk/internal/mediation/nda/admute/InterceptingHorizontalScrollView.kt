/*
 * A horizontal scroll view that, only while its content overflows, asks its parent not to
 * intercept touches from press until release or cancel, so horizontal drags reach it. Both
 * measuring overrides give children an UNSPECIFIED width based on the space left after padding,
 * which lets content grow wider than the view.
 */
package com.naver.gfpsdk.internal.mediation.nda.admute

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.HorizontalScrollView
import androidx.annotation.VisibleForTesting

internal class InterceptingHorizontalScrollView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0,
) : HorizontalScrollView(context, attrs, defStyleAttr) {

    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        parent?.let {
            // Without overflow it returns false without calling the superclass, so it never
            // intercepts and leaves the parent's interception setting alone.
            if (!hasHorizontalOverflow()) return false
            when (ev?.action) {
                MotionEvent.ACTION_DOWN -> { it.requestDisallowInterceptTouchEvent(true) }
                // Releasing here lets the parent intercept again for the next gesture.
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> { it.requestDisallowInterceptTouchEvent(false) }
            }
        }
        return super.onInterceptTouchEvent(ev)
    }

    override fun measureChild(
        child: View,
        parentWidthMeasureSpec: Int,
        parentHeightMeasureSpec: Int,
    ) {
        val childLayoutParams = child.layoutParams
        val horizontalPadding = paddingLeft + paddingRight
        // Children are measured with an UNSPECIFIED width, so they may be wider than this view.
        val childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(
            (MeasureSpec.getSize(parentWidthMeasureSpec) - horizontalPadding).coerceAtLeast(0),
            MeasureSpec.UNSPECIFIED,
        )
        val childHeightMeasureSpec = getChildMeasureSpec(
            parentHeightMeasureSpec,
            paddingTop + paddingBottom,
            childLayoutParams.height,
        )
        child.measure(childWidthMeasureSpec, childHeightMeasureSpec)
    }

    override fun measureChildWithMargins(
        child: View, parentWidthMeasureSpec: Int, widthUsed: Int,
        parentHeightMeasureSpec: Int, heightUsed: Int,
    ) {
        val lp = child.layoutParams as MarginLayoutParams
        val horizontalPadding = paddingLeft + paddingRight
        // Besides padding, the margins and widthUsed are also removed, and a negative remainder is
        // clamped to 0.
        val childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(
            (MeasureSpec.getSize(parentWidthMeasureSpec) - horizontalPadding
                    - lp.leftMargin - lp.rightMargin
                    - widthUsed).coerceAtLeast(0),
            MeasureSpec.UNSPECIFIED,
        )
        val childHeightMeasureSpec = getChildMeasureSpec(
            parentHeightMeasureSpec,
            paddingTop + paddingBottom + lp.topMargin + lp.bottomMargin + heightUsed,
            lp.height,
        )
        child.measure(childWidthMeasureSpec, childHeightMeasureSpec)
    }

    @VisibleForTesting
    internal fun hasHorizontalOverflow(): Boolean {
        // The constant is passed once as a positive direction and once negated, so being able to
        // scroll toward either side counts as overflow.
        return canScrollHorizontally(android.view.View.SCROLL_AXIS_HORIZONTAL) || canScrollHorizontally(-android.view.View.SCROLL_AXIS_HORIZONTAL)
    }
}
