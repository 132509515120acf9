// Stand-in for the base library's NasConsentFlags (com.naver.ads.persistence): written from the callers in this project.
package com.naver.ads.persistence

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import com.naver.ads.Nas

/**
 * The IAB consent values that CMPs write to the app's default SharedPreferences (TCF v2, US
 * Privacy, GPP), and the three flags the SDK caches. Callers read the strings both as `x` and
 * `getX()`, so each is declared in both forms. All read null before Nas is initialized.
 */
object NasConsentFlags {

    private const val KEY_TCF_GDPR_APPLIES = "IABTCF_gdprApplies"
    private const val KEY_TCF_TC_STRING = "IABTCF_TCString"
    private const val KEY_US_PRIVACY_STRING = "IABUSPrivacy_String"
    private const val KEY_GPP_STRING = "IABGPP_HDR_GppString"
    private const val KEY_GPP_SID = "IABGPP_GppSID"

    private const val CACHE_PREFERENCES_NAME = "com.naver.ads.consent"
    private const val KEY_TAG_FOR_CHILD_DIRECTED_TREATMENT = "tag_for_child_directed_treatment"
    private const val KEY_TAG_FOR_UNDER_AGE_OF_CONSENT = "tag_for_under_age_of_consent"
    private const val KEY_LIMITED_ID_TRACKING = "limited_id_tracking"

    /** IABTCF_gdprApplies: 1 applies, 0 does not; null when not set. */
    val tcfGdprApply: Int?
        get() = when (val value = read(KEY_TCF_GDPR_APPLIES)) {
            is Int -> value
            is String -> value.toIntOrNull()
            else -> null
        }

    @get:JvmName("tcfTcStringValue")
    val tcfTcString: String?
        get() = getTcfTcString()

    @JvmStatic
    fun getTcfTcString(): String? = read(KEY_TCF_TC_STRING) as? String

    @get:JvmName("usPrivacyStringValue")
    val usPrivacyString: String?
        get() = getUsPrivacyString()

    @JvmStatic
    fun getUsPrivacyString(): String? = read(KEY_US_PRIVACY_STRING) as? String

    @get:JvmName("gppStringValue")
    val gppString: String?
        get() = getGppString()

    @JvmStatic
    fun getGppString(): String? = read(KEY_GPP_STRING) as? String

    /** IABGPP_GppSID: section ids joined by "_", for example "2_6". */
    @get:JvmName("gppSidValue")
    val gppSid: String?
        get() = getGppSid()

    @JvmStatic
    fun getGppSid(): String? = read(KEY_GPP_SID) as? String

    /** The three cached flags go to the library's preferences (nowhere before Nas is initialized). */
    @JvmStatic
    fun setCachedTagForChildDirectedTreatment(value: Boolean?) {
        store(KEY_TAG_FOR_CHILD_DIRECTED_TREATMENT, value)
    }

    @JvmStatic
    fun setCachedTagForUnderAgeOfConsent(value: Boolean?) {
        store(KEY_TAG_FOR_UNDER_AGE_OF_CONSENT, value)
    }

    @JvmStatic
    fun setCachedLimitedIdTracking(value: Boolean) {
        store(KEY_LIMITED_ID_TRACKING, value)
    }

    @Suppress("DEPRECATION")
    private fun read(key: String): Any? {
        val context = Nas.getApplicationContextOrNull() ?: return null
        return PreferenceManager.getDefaultSharedPreferences(context).all[key]
    }

    private fun store(key: String, value: Boolean?) {
        val preferences: SharedPreferences = Nas.getApplicationContextOrNull()
            ?.getSharedPreferences(CACHE_PREFERENCES_NAME, Context.MODE_PRIVATE) ?: return
        preferences.edit().apply {
            if (value == null) remove(key) else putBoolean(key, value)
        }.apply()
    }
}
