package com.naver.gfpsdk.internal

/**
 * The creative type of an ad. The label is the value the ad call response carries in
 * `creativeType`.
 */
enum class AdFormat {
    BANNER,
    NATIVE,
    VIDEO,
    COMBINED,
    BANNER_EXTERNAL,
    NATIVE_AD,
    UNKNOWN;

    val label: String
        get() = name

    companion object {
        /**
         * Case-insensitive; null and unknown labels give null.
         */
        @JvmStatic
        fun fromLabel(label: String?): AdFormat? = values().firstOrNull { it.label.equals(label, ignoreCase = true) }
    }
}
