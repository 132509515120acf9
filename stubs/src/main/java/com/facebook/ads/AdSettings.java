// Plain stand-in for Meta Audience Network (an ad service that cannot be had here): only the members 008's adapters call.
package com.facebook.ads;

public final class AdSettings {
    private static boolean testMode;
    private static boolean mixedAudience;
    private static IntegrationErrorMode integrationErrorMode;
    private static String[] dataProcessingOptions = new String[0];

    private AdSettings() {
    }

    public static void setTestMode(boolean enabled) {
        testMode = enabled;
    }

    public static void setIntegrationErrorMode(IntegrationErrorMode mode) {
        integrationErrorMode = mode;
    }

    public static void setDataProcessingOptions(String[] options, int country, int state) {
        dataProcessingOptions = options == null ? new String[0] : options.clone();
    }

    public static void setMixedAudience(boolean enabled) {
        mixedAudience = enabled;
    }

    public enum IntegrationErrorMode {
        INTEGRATION_ERROR_CALLBACK_MODE
    }
}
