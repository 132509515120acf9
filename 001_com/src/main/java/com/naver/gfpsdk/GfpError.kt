/*
 * A parcelable error value whose numeric code comes from its error type and which renders itself
 * as indented JSON. The companion invoke fills a missing message from the type's default and a
 * missing stat with ERROR.
 */
package com.naver.gfpsdk

import android.os.Parcelable

import kotlinx.parcelize.IgnoredOnParcel
import kotlinx.parcelize.Parcelize

import org.json.JSONException
import org.json.JSONObject

@Parcelize
data class GfpError(
    val errorType: GfpErrorType,
    val errorSubCode: String,
    val errorMessage: String,
    val stat: EventTrackingStatType
) : Parcelable {

    @IgnoredOnParcel
    val errorCode: Int = errorType.errorCode

    /**
     * Any failure while building the JSON gives a fixed message instead of an exception from
     * toString.
     */
    override fun toString(): String = try {
        toJSON().toString(2)
    } catch (e: Throwable) {
        "Error forming toString output."
    }

    @Throws(JSONException::class)
    fun toJSON(): JSONObject = JSONObject().apply {
        put("errorCode", errorCode)
        put("errorSubCode", errorSubCode)
        put("errorMessage", errorMessage)
        put("stat", stat)
    }

    companion object {
        const val DESTROYED_LOAD_ERROR_MSG = "Cannot load ad after destroy. (it is no longer available)"

        @JvmStatic
        @JvmOverloads
        operator fun invoke(
            errorType: GfpErrorType,
            errorSubType: String,
            errorMessage: String? = null,
            stat: EventTrackingStatType? = null
        ): GfpError = GfpError(
            errorType = errorType,
            errorSubCode = errorSubType,
            errorMessage = errorMessage ?: errorType.defaultErrorMessage,
            stat = stat ?: EventTrackingStatType.ERROR
        )
    }
}
