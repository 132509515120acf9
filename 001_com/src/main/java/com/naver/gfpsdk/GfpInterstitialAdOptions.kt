/*
 * Immutable interstitial settings whose theme stays null unless the builder's setTheme is called.
 */
package com.naver.gfpsdk

class GfpInterstitialAdOptions(
    val theme: GfpTheme?
) {
    class Builder {
        private var theme: GfpTheme? = null

        fun setTheme(theme: GfpTheme) = apply {
            this.theme = theme
        }

        fun build(): GfpInterstitialAdOptions = GfpInterstitialAdOptions(theme = theme)
    }
}
