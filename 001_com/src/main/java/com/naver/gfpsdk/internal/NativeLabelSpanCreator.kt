/*
 * Rebuilds a label style span from parcel ints in order: start, end, bold flag, then a color flag
 * that is followed by the color only when the flag is non-zero.
 */
package com.naver.gfpsdk.internal

import android.os.Parcel
import android.os.Parcelable

internal class NativeLabelSpanCreator : Parcelable.Creator<NativeComponent.NativeLabelStyle.NativeLabelStyleProperties.NativeLabelSpan> {

    override fun createFromParcel(parcel: Parcel): NativeComponent.NativeLabelStyle.NativeLabelStyleProperties.NativeLabelSpan {
        val startPos = parcel.readInt()
        val endPos = parcel.readInt()
        val isBold = parcel.readInt() != 0
        // For example, the ints 2, 5, 1, 0 give a bold span from 2 to 5 with no color and use up
        // only four ints.
        val textColor = if (parcel.readInt() == 0) null else parcel.readInt()
        return NativeComponent.NativeLabelStyle.NativeLabelStyleProperties.NativeLabelSpan(
            startPos,
            endPos,
            isBold,
            textColor
        )
    }

    override fun newArray(size: Int): Array<NativeComponent.NativeLabelStyle.NativeLabelStyleProperties.NativeLabelSpan?> = arrayOfNulls(size)
}
