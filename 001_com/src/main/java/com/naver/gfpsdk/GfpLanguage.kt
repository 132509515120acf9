/*
 * Maps the SDK's supported display languages to Java locales and short language codes, and loads
 * string resources in a chosen language. SYSTEM reads the device locale and hands off to the first
 * other constant whose accept matches it, falling back to English. The other constants return
 * fixed locales. Matching compares the language only, except for the three Chinese constants,
 * which need language and country to match exactly. getString gets its localized context from
 * getLocalizedContext and reads the resource from that context.
 */
package com.naver.gfpsdk

import android.content.Context
import android.content.res.Configuration
import androidx.annotation.StringRes
import com.naver.ads.util.DeviceUtils
import java.util.Locale

enum class GfpLanguage {
    SYSTEM {
        override fun getLocale(context: Context): Locale {
            // When DeviceUtils yields null, the JVM default locale is used instead.
            return DeviceUtils.getLocale(context) ?: Locale.getDefault()
        }

        override fun getLocaleCode(context: Context): String {
            val deviceLocale = getLocale(context)

            // Candidates are tried in declaration order and the first match wins. For device
            // locale zh_TW, CHINESE_HONGKONG fails its exact test and CHINESE_TAIWAN matches,
            // giving "zh_tw". For zh_SG or pt_BR nothing matches, so the result is "en".
            return getOtherLanguages().firstOrNull {
                it.accept(context, deviceLocale)
            }?.getLocaleCode(context) ?: ENGLISH.getLocaleCode(context)
        }

        override fun accept(context: Context, locale: Locale): Boolean {
            return getOtherLanguages().any { it.accept(context, locale) }
        }

        // values() returns constants in declaration order, so reordering the enum changes which
        // language SYSTEM picks.
        fun getOtherLanguages() = values().filterNot { it == SYSTEM }
    },

    ENGLISH {
        override fun getLocale(context: Context): Locale = Locale.ENGLISH
        override fun getLocaleCode(context: Context): String = "en"
    },

    SPANISH {
        override fun getLocale(context: Context): Locale = Locale("es")
        override fun getLocaleCode(context: Context): String = "es"
    },

    FRENCH {
        override fun getLocale(context: Context): Locale = Locale.FRENCH
        override fun getLocaleCode(context: Context): String = "fr"
    },

    INDONESIAN {
        override fun getLocale(context: Context): Locale = Locale("in")
        override fun getLocaleCode(context: Context): String = "id"
    },

    KOREAN {
        override fun getLocale(context: Context): Locale = Locale.KOREAN
        override fun getLocaleCode(context: Context): String = "ko"
    },

    THAI {
        override fun getLocale(context: Context): Locale = Locale("th")
        override fun getLocaleCode(context: Context): String = "th"
    },

    CHINESE_HONGKONG {
        override fun getLocale(context: Context): Locale = Locale("zh", "HK")
        override fun getLocaleCode(context: Context): String = "zh_hk"
        // Equality here means zh_HK only. A plain language test would make every Chinese locale
        // match whichever Chinese constant comes first.
        override fun accept(context: Context, locale: Locale): Boolean {
            return getLocale(context) == locale
        }
    },

    CHINESE_TAIWAN {
        override fun getLocale(context: Context): Locale = Locale.TAIWAN
        override fun getLocaleCode(context: Context): String = "zh_tw"
        override fun accept(context: Context, locale: Locale): Boolean {
            return getLocale(context) == locale
        }
    },

    JAPANESE {
        override fun getLocale(context: Context): Locale = Locale.JAPANESE
        override fun getLocaleCode(context: Context): String = "ja"
    },

    CHINESE_CHINA {
        override fun getLocale(context: Context): Locale = Locale.SIMPLIFIED_CHINESE
        override fun getLocaleCode(context: Context): String = "zh_cn"
        override fun accept(context: Context, locale: Locale): Boolean {
            return getLocale(context) == locale
        }
    },

    GERMAN {
        override fun getLocale(context: Context): Locale = Locale.GERMAN
        override fun getLocaleCode(context: Context): String = "de"
    };

    abstract fun getLocale(context: Context): Locale

    abstract fun getLocaleCode(context: Context): String

    /**
     * Default match is on language alone, so en_GB and en_US both match ENGLISH.
     */
    open fun accept(context: Context, locale: Locale): Boolean {
        return getLocale(context).language == locale.language
    }

    fun getLocalizedContext(context: Context): Context {
        // Works on a copy so the caller's context configuration is left unchanged.
        val config = Configuration(context.resources.configuration)
        config.setLocale(getLocale(context))

        return context.createConfigurationContext(config)
    }

    /**
     * A fresh localized context is created on each call.
     */
    fun getString(context: Context, @StringRes resId: Int): String {
        val localizedContext = getLocalizedContext(context)

        return localizedContext.resources.getString(resId)
    }
}
