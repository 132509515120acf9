package com.naver.gfpsdk.mediation;

/**
 * Options of one ad provider, set through SdkPropertiesBuilder and found again by their provider type.
 */
public interface GfpProviderOptions {

    ProviderType getProviderType();
}
