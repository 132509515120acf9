package com.naver.gfpsdk.internal

import android.os.Parcel
import android.os.Parcelable

internal class NativeMediaCreator : Parcelable.Creator<NativeComponent.NativeMedia> {

    /**
     * Reads must match the writer's order: cloaking, optional link, kind name, three strings,
     * sizes, optional ext.
     */
    override fun createFromParcel(parcel: Parcel): NativeComponent.NativeMedia {
        val isForceCloaking = parcel.readInt() != 0
        val overridingClickUrl = if (parcel.readInt() == 0) {
            null
        } else {
            NativeData.Link.CREATOR.createFromParcel(parcel)
        }
        // The kind name may be read as null and is passed to fromName unchanged.
        val kind = NativeComponent.MediaKind.fromName(parcel.readString())
        // Each of these three strings must be non-null, or reading throws.
        val src = parcel.readString()!!
        val fallbackImageUrl = parcel.readString()!!
        val label = parcel.readString()!!
        val origWidth = parcel.readInt()
        val origHeight = parcel.readInt()
        val ext = if (parcel.readInt() == 0) {
            null
        } else {
            NativeComponent.NativeMediaExt.CREATOR.createFromParcel(parcel)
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
