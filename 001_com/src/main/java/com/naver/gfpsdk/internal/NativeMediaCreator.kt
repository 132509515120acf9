/*
 * Rebuilds a native media component from a parcel, reading the cloaking flag, an optional click
 * link, the media kind, three required strings, the original size and an optional extension in
 * that exact order.
 */
package com.naver.gfpsdk.internal

import android.os.Parcel
import android.os.Parcelable
import kotlinx.parcelize.parcelableCreator

internal class NativeMediaCreator : Parcelable.Creator<NativeComponent.NativeMedia> {

    override fun createFromParcel(parcel: Parcel): NativeComponent.NativeMedia {
        val isForceCloaking = parcel.readInt() != 0
        val overridingClickUrl = if (parcel.readInt() == 0) {
            null
        } else {
            parcelableCreator<NativeData.Link>().createFromParcel(parcel)
        }
        // The kind is written by name; a null name throws here.
        val kind = NativeComponent.MediaKind.valueOf(parcel.readString()!!)
        val src = parcel.readString()!!
        // The src, fallbackImageUrl and label strings are all required; a null in any of them
        // throws at its !!.
        val fallbackImageUrl = parcel.readString()!!
        val label = parcel.readString()!!
        val origWidth = parcel.readInt()
        val origHeight = parcel.readInt()
        // As with the link above, an int of 0 means no extension follows; any other value means
        // the extension creator reads the rest.
        val ext = if (parcel.readInt() == 0) {
            null
        } else {
            NativeComponent.NativeMedia.NativeMediaExt.CREATOR.createFromParcel(parcel)
        }
        return NativeComponent.NativeMedia(
            isForceCloaking,
            overridingClickUrl,
            kind,
            src,
            fallbackImageUrl,
            label,
            origWidth,
            origHeight,
            ext
        )
    }

    override fun newArray(size: Int): Array<NativeComponent.NativeMedia?> = arrayOfNulls(size)
}
