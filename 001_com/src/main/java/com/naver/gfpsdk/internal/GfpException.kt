/*
 * An exception carrying an SDK error type, a sub-code and an optional tracking stat, which also
 * builds a matching GfpError from the same values when it is constructed.
 */
package com.naver.gfpsdk.internal

import com.naver.gfpsdk.EventTrackingStatType
import com.naver.gfpsdk.GfpError
import com.naver.gfpsdk.GfpErrorType

internal open class GfpException(
    message: String,
    errorType: GfpErrorType,
    errorSubCode: String,
    stat: EventTrackingStatType? = EventTrackingStatType.ERROR
) : Exception(message) {
    val errorType: GfpErrorType = errorType
    val errorSubCode = errorSubCode
    val error = GfpError(errorType, errorSubCode, message, stat)
    val stat: EventTrackingStatType? = stat
    /**
     * The message-only form defaults to an internal error with the generic internal sub-code and
     * the ERROR stat.
     */
    constructor(message: String) : this(
        message = message,
        errorType = GfpErrorType.INTERNAL_ERROR,
        errorSubCode = "GFP_INTERNAL_ERROR",
        stat = EventTrackingStatType.ERROR
    )
}
