/*
 * Rebuilds a native image from a parcel, reading the cloaking flag, an optional click link, the
 * source, the original size and an optional extension in that order; a non-zero int flag marks
 * each optional object that is present.
 */
package com.naver.gfpsdk.internal

import android.os.Parcel
import android.os.Parcelable
import kotlinx.parcelize.parcelableCreator

internal class NativeImageCreator : Parcelable.Creator<NativeComponent.NativeImage> {

    override fun createFromParcel(parcel: Parcel): NativeComponent.NativeImage {
        val isForceCloaking = parcel.readInt() != 0
        val overridingClickUrl = if (parcel.readInt() == 0) {
            null
        } else {
            parcelableCreator<NativeData.Link>().createFromParcel(parcel)
        }
        val src = parcel.readString()!!
        val origWidth = parcel.readInt()
        val origHeight = parcel.readInt()
        // Reads must stay in this order: skipping the width read would take the height as the
        // width and this flag as the height.
        val ext = if (parcel.readInt() == 0) {
            null
        } else {
            NativeComponent.NativeImage.NativeImageExt.CREATOR.createFromParcel(parcel)
        }
        return NativeComponent.NativeImage(
            isForceCloaking,
            overridingClickUrl,
            src,
            origWidth,
            origHeight,
            ext
        )
    }

    override fun newArray(size: Int): Array<NativeComponent.NativeImage?> = arrayOfNulls(size)
}
