/*
 * Lists the mediation provider configurations, pairing each with the fully qualified name of its
 * configuration class and a human-readable label. The class names are plain strings, so nothing
 * ties them to the real classes at compile time. getClassNames gathers the class name of every
 * entry into one set, so a caller can check a class name against the known providers.
 */
package com.naver.gfpsdk.internal

/**
 * AD provider type.
 *
 * This class include provider information (Provider name and ProviderConfiguration)
 **/
enum class AdProviderType(val className: String, val friendlyName: String = "") { // NOTE: must equal with Provider's class name
    /**
     * Every className value sits in the com.naver.gfpsdk.mediation package; renaming or moving
     * such a class means editing its string here by hand.
     */
    FAN_PROVIDER_CONFIGURATION(
        className = "com.naver.gfpsdk.mediation.FanProviderConfiguration",
        friendlyName = "Meta Audience Network"
    ),
    DFP_PROVIDER_CONFIGURATION(
        className = "com.naver.gfpsdk.mediation.DfpProviderConfiguration",
        friendlyName = "DFP (Google Play Ad Service)"
    ),
    IMA_PROVIDER_CONFIGURATION(
        className = "com.naver.gfpsdk.mediation.ImaProviderConfiguration",
        friendlyName = "Google IMA"
    ),
    INMOBI_PROVIDER_CONFIGURATION(
        className = "com.naver.gfpsdk.mediation.InMobiProviderConfiguration",
        friendlyName = "InMobi"
    ),
    NDA_PROVIDER_CONFIGURATION(
        className = "com.naver.gfpsdk.mediation.NdaProviderConfiguration",
        friendlyName = "Naver Ad"
    ),
    NDA_VIDEO_PROVIDER_CONFIGURATION(
        className = "com.naver.gfpsdk.mediation.NdaVideoProviderConfiguration",
        friendlyName = "Naver Ad(InStream)"
    ),
    UNITY_PROVIDER_CONFIGURATION(
        className = "com.naver.gfpsdk.mediation.UnityProviderConfiguration",
        friendlyName = "Unity Ads"
    ),
    APPLOVIN_PROVIDER_CONFIGURATION(
        className = "com.naver.gfpsdk.mediation.AppLovinProviderConfiguration",
        friendlyName = "AppLovin"
    ),
    VUNGLE_PROVIDER_CONFIGURATION(
        className = "com.naver.gfpsdk.mediation.VungleProviderConfiguration",
        friendlyName = "Vungle"
    ),
    DT_PROVIDER_CONFIGURATION(
        className = "com.naver.gfpsdk.mediation.DtProviderConfiguration",
        friendlyName = "Digital Turbine"
    ),
    IRONSOURCE_PROVIDER_CONFIGURATION(
        className = "com.naver.gfpsdk.mediation.IronSourceProviderConfiguration",
        friendlyName = "IronSource"
    ),
    APS_PROVIDER_CONFIGURATION(
        className = "com.naver.gfpsdk.mediation.ApsProviderConfiguration",
        friendlyName = "Amazon Publisher Services"
    ),
    LAN_PROVIDER_CONFIGURATION(
        className = "com.naver.gfpsdk.mediation.LanProviderConfiguration",
        friendlyName = "Line Ad Network"
    ),
    CHARTBOOST_PROVIDER_CONFIGURATION(
        className = "com.naver.gfpsdk.mediation.ChartboostProviderConfiguration",
        friendlyName = "Chartboost"
    ),
    BIDMACHINE_PROVIDER_CONFIGURATION(
        className = "com.naver.gfpsdk.mediation.BidMachineProviderConfiguration",
        friendlyName = "BidMachine"
    ),
    PANGLE_PROVIDER_CONFIGURATION(
        className = "com.naver.gfpsdk.mediation.PangleProviderConfiguration",
        friendlyName = "Pangle"
    ),
    TEADS_PROVIDER_CONFIGURATION(
        className = "com.naver.gfpsdk.mediation.TeadsProviderConfiguration",
        friendlyName = "Teads"
    )

    /**
     * The semicolon closes the entry list and is required before the companion object can be
     * declared.
     */
    ;

    @Suppress("LateinitUsage")
    companion object {
        /**
         * JvmStatic lets Java call AdProviderType.getClassNames() directly instead of going
         * through Companion.
         */
        @JvmStatic
        fun getClassNames(): Set<String> {
            // Builds a new set on each call; toSet keeps declaration order, and with 17 distinct
            // names the set has 17 elements, though duplicate class names would collapse into one.
            return values().map {
                it.className
            }.toSet()
        }
    }
}
