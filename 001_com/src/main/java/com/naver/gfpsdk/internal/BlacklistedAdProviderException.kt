/*
 * Adapter lookup failure whose message reports the ad network as blacklisted rather than missing.
 */
package com.naver.gfpsdk.internal

internal class BlacklistedAdProviderException(
    renderType: AdNetwork,
    creativeType: AdFormat,
    productType: AdType,
) : AdapterNotFoundException(renderType, creativeType, productType) {
    override val message: String
        get() = "Ad Provider[$network] Blacklisted"
}
