package com.naver.gfpsdk.properties

import com.naver.ads.persistence.NasConsentFlags
import com.naver.gfpsdk.GenderType
import com.naver.gfpsdk.internal.DefaultUserProperties

/**
 * 사용자 정보를 빌드합니다.
 */
class UserPropertiesBuilder internal constructor(
    val properties: UserProperties,
) {
    /**
     * Each value is read once from properties at construction. Later changes to properties are not
     * seen by this builder.
     */
    private var id: String? = properties.id
    private var gender: GenderType? = properties.gender
    private var yob: Int? = properties.yob
    private var country: String? = properties.country
    private var language: String? = properties.language
    /**
     * Copied into a new map, so added params do not change properties.customParameter.
     */
    private val customParams: MutableMap<String, String> = properties.customParameter.toMutableMap()
    private var tagForChildDirectedTreatment: Boolean? = properties.tagForChildDirectedTreatment
    private var tagForUnderAgeOfConsent: Boolean? = properties.tagForUnderAgeOfConsent
    private var contentId: String? = properties.contentId
    private var disableAdId: Boolean = properties.disableAdId

    /**
     * 사용자 ID를 설정합니다.
     */
    fun id(id: String) = apply {
        this.id = id
    }

    /**
     * 사용자 성별을 설정합니다.
     */
    fun gender(gender: GenderType) = apply {
        this.gender = gender
    }

    /**
     * 사용자 출생 연도를 설정합니다. (ex. 1990)
     */
    fun yob(yob: Int) = apply {
        this.yob = yob
    }

    /**
     * 사용자 국가를 설정합니다.
     */
    fun country(country: String) = apply {
        this.country = country
    }

    /**
     * 사용자 언어를 설정합니다.
     */
    fun language(language: String) = apply {
        this.language = language
    }

    /**
     * 아동 대상 처리 여부를 true / false 로 설정합니다.
     */
    fun childDirectedTreatment(tagForChildDirectedTreatment: Boolean?) = apply {
        // The setter writes the NasConsentFlags cache right away, even if build() is never called.
        setTagForChildDirectedTreatment(tagForChildDirectedTreatment)
    }

    /**
     * 아동 대상 처리 여부를 "true" / "false" 문자열로 설정합니다.
     */
    fun childDirectedTreatment(tagForChildDirectedTreatment: String?) = apply {
        // Matching ignores case. Null or any other text yields null, which clears the flag instead
        // of keeping the old value.
        val value = when (tagForChildDirectedTreatment?.lowercase()) {
            "true" -> true
            "false" -> false
            else -> null
        }
        setTagForChildDirectedTreatment(value)
    }

    /**
     * 동의 연령 미만 처리 여부를 true / false 로 설정합니다.
     */
    fun underAgeOfConsent(tagForUnderAgeOfConsent: Boolean?) = apply {
        setTagForUnderAgeOfConsent(tagForUnderAgeOfConsent)
    }

    /**
     * 동의 연령 미만 처리 여부를 "true" / "false" 문자열로 설정합니다.
     */
    fun underAgeOfConsent(tagForUnderAgeOfConsent: String?) = apply {
        // Same rule as childDirectedTreatment(String): only "true" or "false" in any case counts,
        // and anything else clears the flag.
        val value = when (tagForUnderAgeOfConsent?.lowercase()) {
            "true" -> true
            "false" -> false
            else -> null
        }
        setTagForUnderAgeOfConsent(value)
    }

    /**
     * 사용자 정의 파라미터를 설정합니다.
     * 동일한 키에 대한 값은 마지막 설정값만 유효하며, 이전값은 덮어씁니다.
     */
    fun setCustomParam(customParam: Map<String, String>) = apply {
        // Each entry goes through the same blank check as addCustomParam, so blank keys or values
        // are dropped silently.
        for ((key, value) in customParam) {
            addCustomParam(key, value)
        }
    }

    /**
     * 사용자 정의 파라미터를 추가합니다.
     * 동일한 키에 대한 값은 마지막 설정값만 유효하며, 이전값은 덮어씁니다.
     */
    fun addCustomParam(key: String, value: String) = apply {
        // A blank key or value is ignored. Nothing in this builder removes a key once it has been
        // added.
        if (key.isNotBlank() && value.isNotBlank()) {
            customParams[key] = value
        }
    }

    /**
     * 콘텐츠 ID를 설정합니다. 공백이면 무시됩니다.
     */
    fun setContentId(contentId: String) = apply {
        // A blank ID keeps the previous contentId.
        if (contentId.isNotBlank()) {
            this.contentId = contentId
        }
    }

    /**
     * 광고 추적 비활성화 여부를 설정합니다.
     *
     * - `true` : 광고 추적 비활성화
     * - `false`: 광고 추적 허용
     */
    fun setDisableAdId(disableAdId: Boolean) = apply {
        // Also caches the value in NasConsentFlags as the limited ID tracking flag, at once and
        // not at build().
        setDisableAdIdFlag(disableAdId)
    }

    /**
     * NasConsentFlags is not written here; the setters already cached those flags when they were
     * called.
     */
    fun build(): UserProperties {
        return DefaultUserProperties.create(
            id = id,
            gender = gender,
            yob = yob,
            country = country,
            language = language,
            customParams = customParams,
            tagForChildDirectedTreatment = tagForChildDirectedTreatment,
            tagForUnderAgeOfConsent = tagForUnderAgeOfConsent,
            contentId = contentId,
            disableAdId = disableAdId
        )
    }

    private fun setTagForChildDirectedTreatment(value: Boolean?) {
        tagForChildDirectedTreatment = value
        NasConsentFlags.setCachedTagForChildDirectedTreatment(value)
    }

    private fun setTagForUnderAgeOfConsent(value: Boolean?) {
        tagForUnderAgeOfConsent = value
        NasConsentFlags.setCachedTagForUnderAgeOfConsent(value)
    }

    private fun setDisableAdIdFlag(value: Boolean) {
        disableAdId = value
        NasConsentFlags.setCachedLimitedIdTracking(value)
    }
}
