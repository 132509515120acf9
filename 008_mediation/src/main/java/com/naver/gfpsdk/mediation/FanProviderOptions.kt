/*
 * Carries the Audience Network test-mode flag as provider options. The constructor is private, so
 * instances come only from Builder, whose flag is false until setTestMode changes it.
 */
package com.naver.gfpsdk.mediation

/**
 * Defines Meta Audience Network Ad SDK specified configuration or options.
 */
public class FanProviderOptions private constructor(private val isTestMode: Boolean) : GfpProviderOptions {

    override fun getProviderType(): ProviderType = ProviderType.FAN

    public fun isTestMode(): Boolean {
        return isTestMode
    }

    public class Builder {
        private var testMode: Boolean = false

        /**
         * Returns the same builder so calls can be chained.
         */
        public fun setTestMode(enabled: Boolean): Builder = apply {
            this.testMode = enabled
        }

        public fun build(): FanProviderOptions {
            return FanProviderOptions(testMode)
        }
    }
}
