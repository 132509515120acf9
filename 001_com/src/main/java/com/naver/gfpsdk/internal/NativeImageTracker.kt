/*
 * Holds one tracker URL with its fired state and postfix path, and parcels all four fields so a
 * tracker keeps its state when passed through a Parcel. forceComplete alone decides whether it is
 * one-time.
 */
package com.naver.gfpsdk.internal

import android.os.Parcel
import android.os.Parcelable

/**
 * A tracker URL of the ad call response or of a native asset. forceComplete makes it a one-time
 * tracker.
 */
data class NativeImageTracker @JvmOverloads constructor(
    override val uri: String,
    val forceComplete: Boolean,
    override var fired: Boolean = false,
    override var postfixPath: String = ""
) : AdEventTracker(), Parcelable {

    override val oneTime: Boolean
        get() = forceComplete

    override fun describeContents(): Int = 0

    /**
     * Writes uri, forceComplete, fired and postfixPath in the order CREATOR reads them back, with
     * the Booleans written as 1 or 0.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(uri)
        dest.writeInt(if (forceComplete) 1 else 0)
        dest.writeInt(if (fired) 1 else 0)
        dest.writeString(postfixPath)
    }

    companion object CREATOR : Parcelable.Creator<NativeImageTracker> {
        /**
         * A null string reads back as empty, and any int other than 1 reads as false.
         */
        override fun createFromParcel(parcel: Parcel): NativeImageTracker = NativeImageTracker(
            uri = parcel.readString().orEmpty(),
            forceComplete = parcel.readInt() == 1,
            fired = parcel.readInt() == 1,
            postfixPath = parcel.readString().orEmpty()
        )

        override fun newArray(size: Int): Array<NativeImageTracker?> = arrayOfNulls(size)
    }
}
