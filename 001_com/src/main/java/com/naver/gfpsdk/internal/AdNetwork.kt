package com.naver.gfpsdk.internal

/**
 * The render type of an ad: which network or renderer shows it. The label is the value the ad
 * call response carries in `renderType`.
 */
enum class AdNetwork {
    NDA_BANNER,
    NDA_BANNER_JS,
    NDA_BANNER_JS_TAG,
    NDA_NATIVE_NORMAL,
    NDA_NATIVE_SIMPLE,
    NDA_VIDEO,
    DFP,
    FAN,
    IMA,
    INMOBI,
    UNITY,
    APPLOVIN,
    VUNGLE,
    DT,
    IS,
    APS,
    LAN,
    CHARTBOOST,
    BIDMACHINE,
    PANGLE,
    TEADS,
    MREC_IMAGE,
    CUSTOM,

    /**
     * No ad: the server's intentional no-fill.
     */
    EMPTY;

    val label: String
        get() = name

    val value: String
        get() = label

    companion object {
        /**
         * Case-insensitive; null and unknown labels give null.
         */
        @JvmStatic
        fun fromLabel(label: String?): AdNetwork? = values().firstOrNull { it.label.equals(label, ignoreCase = true) }
    }
}
