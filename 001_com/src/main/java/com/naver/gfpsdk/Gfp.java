/*
 * Holds SDK-wide build flags and network constants, and picks the ad server base URL from the
 * lower-cased build phase. The dev phase selects the alpha URL, the test phase the beta URL, and
 * any other phase the default serverUrl. The four ad-type request timeouts share the same value of
 * 60_000, while connect and read timeouts are separate constants.
 */
package com.naver.gfpsdk;

import androidx.annotation.RestrictTo;
import androidx.annotation.VisibleForTesting;

import java.util.Locale;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public final class Gfp {

    public static final class Build {

        @SuppressWarnings("ConstantConditions")
        public static final String PHASE = BuildConfig.PHASE.toLowerCase(Locale.ROOT);
        public static final String VERSION_NAME = BuildConfig.VERSION_NAME;
        public static final boolean DEBUG = BuildConfig.DEBUG;
        /**
         * Always the negation of DEBUG.
         */
        public static final boolean RELEASE = !DEBUG;

        private Build() {
        }
    }

    public static final class Api {

        public static final int DEFAULT_CONNECT_TIMEOUT = 10_000;
        public static final int DEFAULT_READ_TIMEOUT = 10_000;
        public static final int NELO2_CONNECT_TIMEOUT = 3_000;
        public static final long BANNER_AD_REQUEST_TIMEOUT = 60_000L;
        public static final long VIDEO_AD_REQUEST_TIMEOUT = 60_000L;
        public static final long REWARDED_AD_REQUEST_TIMEOUT = 60_000L;
        public static final long INTERSTITIAL_AD_REQUEST_TIMEOUT = 60_000L;
        public static final long UNIFIED_AD_REQUEST_TIMEOUT = 60_000L;

        @VisibleForTesting
        public static final String serverUrl = "https://nam.veta.naver.com/";
        @VisibleForTesting
        public static final String betaServerUrl = "https://beta-nam.veta.naver.com/";
        /**
         * Unlike the other two URLs this one is not final, so it can be reassigned;
         * getGfpServerUrl reads its current value on each call.
         */
        public static String alphaServerUrl = "https://alpha-nam.veta.naver.com/";

        public static String getGfpServerUrl() {
            // A String switch compares with equals, so only exact "dev" or "test" match; PHASE is
            // already lower-cased.
            switch (Build.PHASE) {
                case DEV_PHASE:
                    return alphaServerUrl;
                case TEST_PHASE:
                    return betaServerUrl;
                default:
                    return serverUrl;
            }
        }
    }

    /**
     * Compared against the lower-cased Build.PHASE, so these values must stay lower case to ever
     * match.
     */
    public static final String DEV_PHASE = "dev";
    public static final String TEST_PHASE = "test";

    private Gfp() {
    }
}
