/*
 * Rebuilds a native label from a parcel: cloaking flag, optional click link, text value and
 * optional extension, read in that order.
 */
package com.naver.gfpsdk.internal

import android.os.Parcel
import android.os.Parcelable
import kotlinx.parcelize.parcelableCreator

internal class NativeLabelCreator : Parcelable.Creator<NativeComponent.NativeLabel> {

    override fun createFromParcel(parcel: Parcel): NativeComponent.NativeLabel {
        val isForceCloaking = parcel.readInt() != 0
        // An int of 0 means no link follows; any other value means a link is parcelled next.
        val overridingClickUrl = if (parcel.readInt() == 0) {
            null
        } else {
            parcelableCreator<NativeData.Link>().createFromParcel(parcel)
        }
        // The value must be non-null, or the !! throws.
        val value = parcel.readString()!!
        val ext = if (parcel.readInt() == 0) {
            null
        } else {
            NativeComponent.NativeLabel.NativeLabelExt.CREATOR.createFromParcel(parcel)
        }
        return NativeComponent.NativeLabel(
            isForceCloaking,
            overridingClickUrl,
            value,
            ext
        )
    }

    override fun newArray(size: Int): Array<NativeComponent.NativeLabel?> = arrayOfNulls(size)
}
