/*
 * Reports why resolving a native ad failed, with an error subtype and, when available, the resolve
 * result, plus either a message or a cause. Constructors that take no subtype use
 * GFP_FAILED_TO_RESOLVE. Those that take a subtype but no result leave the result null.
 */
package com.naver.gfpsdk.internal.mediation.nativead

import com.naver.gfpsdk.mediation.NativeAdResolveResult

class ResolveException : Exception {
    /**
     * Every constructor sets this, either from its argument or from the default, so it is never
     * null.
     */
    val errorSubType: String
    val resolveResult: NativeAdResolveResult?

    constructor(resolveResult: NativeAdResolveResult?, message: String?) : super(message) {
        errorSubType = "GFP_FAILED_TO_RESOLVE"
        this.resolveResult = resolveResult
    }

    constructor(resolveResult: NativeAdResolveResult?, cause: Throwable?) : super(cause) {
        errorSubType = "GFP_FAILED_TO_RESOLVE"
        this.resolveResult = resolveResult
    }

    constructor(errorSubType: String, message: String?) : super(message) {
        this.errorSubType = errorSubType
        resolveResult = null
    }

    constructor(errorSubType: String, cause: Throwable?) : super(cause) {
        this.errorSubType = errorSubType
        resolveResult = null
    }

    constructor(errorSubType: String, resolveResult: NativeAdResolveResult?, message: String?) : super(message) {
        this.errorSubType = errorSubType
        this.resolveResult = resolveResult
    }

    constructor(errorSubType: String, resolveResult: NativeAdResolveResult?, cause: Throwable?) : super(cause) {
        this.errorSubType = errorSubType
        this.resolveResult = resolveResult
    }
}
