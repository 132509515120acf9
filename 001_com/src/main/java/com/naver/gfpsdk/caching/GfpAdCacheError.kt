package com.naver.gfpsdk.caching

/**
 * 에러 종류를 구분할 수 있는 sealed class
 */
sealed class GfpAdCacheError(message: String?, cause: Throwable?) : Exception(message, cause) {

    /**
     * 캐시된 광고를 찾을 수 없음
     */
    data class NotFound(
        override val message: String?,
        override val cause: Throwable? = null
    ) : GfpAdCacheError(message, cause)

    /**
     * 요청 또는 캐시 데이터가 유효하지 않음
     */
    data class Invalid(
        override val message: String?,
        override val cause: Throwable? = null
    ) : GfpAdCacheError(message, cause)

    /**
     * 파일 I/O 오류
     */
    data class FileIO(
        override val message: String?,
        override val cause: Throwable? = null
    ) : GfpAdCacheError(message, cause)

    /**
     * 캐시 용량 초과
     */
    data class LimitExceeded(
        override val message: String?,
        override val cause: Throwable? = null
    ) : GfpAdCacheError(message, cause)
}
