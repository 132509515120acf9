/*
 * Holds a content source as three strings, given out either as a map or as one comma-separated
 * string keyed by the short constants.
 */
package com.naver.gfpsdk

import android.net.Uri
import android.os.Parcelable

import kotlinx.parcelize.Parcelize

@Parcelize
data class GfpContentInfo(
    val sourceType: String,
    val sourceSubType: String,
    val sourceId: String
) : Parcelable {

    companion object {
        const val SOURCE_TYPE_KEY = "st"
        const val SOURCE_SUB_TYPE_KEY = "sst"
        const val SOURCE_ID_KEY = "si"
    }

    internal fun toMap(): Map<String, String> = mapOf(
        SOURCE_TYPE_KEY to sourceType,
        SOURCE_SUB_TYPE_KEY to sourceSubType,
        SOURCE_ID_KEY to sourceId
    )

    /**
     * Uri.encode percent-encodes commas and colons inside values, so a type of "a,b" becomes
     * "st:a%2Cb,..." and the delimiters stay unambiguous.
     */
    fun serialize(): String =
        "$SOURCE_TYPE_KEY:${Uri.encode(sourceType)},$SOURCE_SUB_TYPE_KEY:${Uri.encode(sourceSubType)},$SOURCE_ID_KEY:${Uri.encode(sourceId)}"
}
