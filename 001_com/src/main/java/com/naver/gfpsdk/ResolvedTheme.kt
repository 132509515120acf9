package com.naver.gfpsdk

enum class ResolvedTheme(override val key: String): GfpTheme {
    SYSTEM("system"),
    LIGHT("light"),
    DARK("dark");

    override val resolvedTheme: ResolvedTheme
        get() = this@ResolvedTheme

    companion object {
        /**
         * Parses string key to ResolvedTheme and returns.
         *
         * @param key String key to parse, compared ignoring case
         * @return ResolvedTheme corresponding to the key, or null if none matches
         */
        @JvmStatic
        fun parse(key: String?): ResolvedTheme? {
            // Matching ignores case, so "Dark" and "DARK" both give DARK. A null or unknown key
            // returns null rather than throwing.
            return values().find { it.key.equals(key, ignoreCase = true) }
        }
    }
}
