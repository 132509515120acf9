/*
 * Rebuilds a native badge from a parcel by reading its fields in a fixed order, where each
 * nullable object is preceded by an int flag that is 0 for null.
 */
package com.naver.gfpsdk.internal

import android.os.Parcel
import android.os.Parcelable
import kotlinx.parcelize.parcelableCreator

internal class NativeBadgeCreator : Parcelable.Creator<NativeComponent.NativeBadge> {

    override fun createFromParcel(parcel: Parcel): NativeComponent.NativeBadge {
        val isForceCloaking = parcel.readInt() != 0
        val overridingClickUrl = if (parcel.readInt() == 0) {
            null
        } else {
            parcelableCreator<NativeData.Link>().createFromParcel(parcel)
        }
        // A null label makes the !! throw, so the parcel must hold a string at this position.
        val label = parcel.readString()!!
        val minWidth = parcel.readInt()
        val minHeight = parcel.readInt()
        val ext = if (parcel.readInt() == 0) {
            null
        } else {
            NativeComponent.NativeBadge.NativeBadgeExt.CREATOR.createFromParcel(parcel)
        }
        return NativeComponent.NativeBadge(
            isForceCloaking,
            overridingClickUrl,
            label,
            minWidth,
            minHeight,
            ext
        )
    }

    override fun newArray(size: Int): Array<NativeComponent.NativeBadge?> = arrayOfNulls(size)
}
