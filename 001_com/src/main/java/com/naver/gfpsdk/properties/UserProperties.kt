package com.naver.gfpsdk.properties

import com.naver.ads.util.UserAgentFactory
import com.naver.gfpsdk.GenderType

/**
 * Read-only user data. The tag flags and the other nullable values are null when they are not set.
 */
interface UserProperties {

    /** 사용자 ID */
    val id: String?

    /** 사용자 성별 */
    val gender: GenderType?

    /** 사용자 출생 연도 (예: 1990) */
    val yob: Int?

    /** 사용자 국가 */
    val country: String?

    /** 사용자 언어 */
    val language: String?

    /**
     * 네이버 위치 정보 약관 동의 여부
     */
    fun isNaverLocationTermsAgreed(): Boolean?

    /** 쿠키 정보 */
    val cookies: Map<String, String>

    /** 문자열 형태의 쿠키 정보 */
    val cookieString: String?

    /** User-Agent 생성기 */
    val userAgentFactory: UserAgentFactory

    /** 사용자 정의 파라미터 */
    val customParameter: Map<String, String>

    /** 아동 대상 처리 여부 */
    val tagForChildDirectedTreatment: Boolean?

    /** 동의 연령 미만 처리 여부 */
    val tagForUnderAgeOfConsent: Boolean?

    val abt: String?

    /** 콘텐츠 ID */
    val contentId: String?

    /**
     * 광고 추적 비활성화 여부
     *
     * - `true` : 광고 추적 비활성화
     * - `false`: 광고 추적 허용
     */
    val disableAdId: Boolean

    /** 모든 쿠키 삭제 */
    fun clearCookies()

    /** 사용자 정의 파라미터 모두 삭제 */
    fun clearCustomParameter()

    /**
     * UserPropertiesBuilder's constructor is internal, so outside this module this is the only way
     * to get a builder. The builder starts from these values.
     */
    fun buildUpon(): UserPropertiesBuilder
}
