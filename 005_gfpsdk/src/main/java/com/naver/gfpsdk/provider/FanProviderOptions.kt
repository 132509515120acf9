/*
 * Holds the Meta provider options built through Builder; test mode stays false unless setTestMode
 * is called before build.
 */
package com.naver.gfpsdk.provider

class FanProviderOptions private constructor(val isTestMode: Boolean) : GfpProviderOptions {

    override val providerType: ProviderType = ProviderType.FAN

    class Builder {

        private var testMode: Boolean = false

        fun setTestMode(enabled: Boolean) = apply { this.testMode = enabled }

        fun build() = FanProviderOptions(this.testMode)
    }
}
