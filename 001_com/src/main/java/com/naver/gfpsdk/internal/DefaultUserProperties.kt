/*
 * Holds user settings fixed at creation, except two concurrent maps: custom params copied from
 * create, and cookies that start empty. Readers get snapshot copies of the maps, the clear methods
 * empty them in place, and buildUpon hands this object to a new builder.
 */
package com.naver.gfpsdk.internal

import android.webkit.WebSettings
import com.naver.ads.util.UserAgentFactory
import com.naver.gfpsdk.GenderType
import com.naver.gfpsdk.properties.UserProperties
import com.naver.gfpsdk.properties.UserPropertiesBuilder
import java.util.concurrent.ConcurrentHashMap

/**
 * User settings built only through create(), from [UserPropertiesBuilder]. The maps are copies of
 * the builder's, so later changes to the builder are not seen here.
 */
internal class DefaultUserProperties private constructor(
    override val id: String?,
    override val gender: GenderType?,
    override val yob: Int?,
    override val country: String?,
    override val language: String?,
    customParams: Map<String, String>,
    override val tagForChildDirectedTreatment: Boolean?,
    override val tagForUnderAgeOfConsent: Boolean?,
    override val contentId: String?,
    override val disableAdId: Boolean,
) : UserProperties {

    /**
     * A copy, so clearCustomParameter leaves the caller's map alone and the caller's later changes
     * are not seen.
     */
    private val customParams = ConcurrentHashMap(customParams)

    private val cookieMap = ConcurrentHashMap<String, String>()

    /**
     * A copy: later changes to cookieMap do not show in a map already returned.
     */
    override val cookies: Map<String, String>
        get() = cookieMap.toMap()

    /**
     * The cookies as a Cookie header value, or null when there are none.
     */
    override val cookieString: String?
        get() = cookieMap.entries.joinToString("; ") { "${it.key}=${it.value}" }.takeIf { it.isNotEmpty() }

    /**
     * Asks WebSettings for the default user agent of the given context on each call.
     */
    override val userAgentFactory: UserAgentFactory = UserAgentFactory { context ->
        WebSettings.getDefaultUserAgent(context)
    }

    /**
     * Same snapshot rule as cookies.
     */
    override val customParameter: Map<String, String>
        get() = customParams.toMap()

    override val abt: String? = null

    /**
     * Null for no known answer, as abt is null.
     */
    override fun isNaverLocationTermsAgreed(): Boolean? = null

    override fun clearCookies() {
        cookieMap.clear()
    }

    override fun clearCustomParameter() {
        customParams.clear()
    }

    override fun buildUpon(): UserPropertiesBuilder = UserPropertiesBuilder(this)

    companion object {
        // With no arguments it gives properties with nothing set, which InternalGfpSdk uses as its
        // starting and reset user properties.
        @JvmStatic
        fun create(
            id: String? = null,
            gender: GenderType? = null,
            yob: Int? = null,
            country: String? = null,
            language: String? = null,
            customParams: Map<String, String> = emptyMap(),
            tagForChildDirectedTreatment: Boolean? = null,
            tagForUnderAgeOfConsent: Boolean? = null,
            contentId: String? = null,
            disableAdId: Boolean = false,
        ): UserProperties = DefaultUserProperties(
            id,
            gender,
            yob,
            country,
            language,
            customParams,
            tagForChildDirectedTreatment,
            tagForUnderAgeOfConsent,
            contentId,
            disableAdId,
        )
    }
}
