package com.naver.gfpsdk.internal.mediation.nativead

/**
 * The commands that an ad's page sends to the mediator bridge ("glad://<command>?...").
 */
internal enum class ResizeCommand(val key: String) {
    RESIZE("resize"),
    EXPOSURE_CHANGE_SETTING("exposureChangeSetting"),
    AD_META_CHANGED("adMetaChanged"),
    NOT_SUPPORTED("");

    companion object {
        /**
         * Matching ignores case; a null or unknown host gives NOT_SUPPORTED.
         */
        @JvmStatic
        fun parse(host: String?): ResizeCommand =
            values().find { it != NOT_SUPPORTED && it.key.equals(host, ignoreCase = true) } ?: NOT_SUPPORTED
    }
}
