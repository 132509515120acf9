/*
 * Holds no AppLovin-specific settings; the builder returns an empty instance identified only by
 * the APPLOVIN provider type.
 */
package com.naver.gfpsdk.mediation

class AppLovinProviderOptions : GfpProviderOptions {
    class Builder {
        fun build(): AppLovinProviderOptions {
            return AppLovinProviderOptions()
        }
    }

    override fun getProviderType(): ProviderType {
        return ProviderType.APPLOVIN
    }
}
