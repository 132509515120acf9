package com.naver.gfpsdk.mediation

import android.os.Bundle
import com.naver.gfpsdk.AdParam

/**
 * Defines the possible origins of an AAP parameter.
 */
internal enum class AapParameterSource {
    /**
     * Retrieve the AAP value from the provider signal.
     */
    PROVIDER_SIGNAL {
        // The provider type's enum name is the bundle key; the result is null when the bundle has
        // no entry for it.
        override fun resolve(providerType: ProviderType, signalsBundle: Bundle, adParam: AdParam): String? {
            return signalsBundle.getString(providerType.name)
        }
    },

    /**
     * Retrieve the AAP value from the APS parameter of the ad param.
     */
    APS {
        override fun resolve(providerType: ProviderType, signalsBundle: Bundle, adParam: AdParam): String? {
            // providerType is ignored, so every provider gets the same APS value.
            return adParam.apsParameter
        }
    },

    /**
     * Retrieve the AAP value from the Prebid targeting of the ad param.
     */
    PREBID_TARGETING {
        override fun resolve(providerType: ProviderType, signalsBundle: Bundle, adParam: AdParam): String? {
            return adParam.prebidParameter
        }
    };

    /**
     * A null result means this source holds no value for the provider.
     */
    internal abstract fun resolve(providerType: ProviderType, signalsBundle: Bundle, adParam: AdParam): String?
}
