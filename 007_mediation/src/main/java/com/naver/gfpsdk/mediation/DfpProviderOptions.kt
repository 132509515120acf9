/*
 * Immutable DFP provider options that hold a test-mode flag, created through a Builder where test
 * mode is off by default.
 */
package com.naver.gfpsdk.mediation

class DfpProviderOptions private constructor(val isTestMode: Boolean) : GfpProviderOptions {
    override fun getProviderType() = ProviderType.DFP

    class Builder {
        private var testMode = false

        /**
         * Returns the same builder so calls can be chained.
         */
        fun setTestMode(enabled: Boolean) = apply { testMode = enabled }

        fun build() = DfpProviderOptions(
            isTestMode = testMode,
        )
    }
}
