/*
 * Declares the data each ad exposes (param, context info, provider name, response info and call
 * id) and the load states an ad can be in.
 */
package com.naver.gfpsdk;

import androidx.annotation.Nullable;

public interface GfpAd {
    AdParam getAdParam();

    @Nullable
    AdContextInfo getAdContextInfo();

    String getAdProviderName();

    GfpResponseInfo getResponseInfo();

    @Nullable
    String getAdCallId();

    enum LoadStat {
        IDLE,
        LOADING,
        LOADED,
        ERROR,
        DESTROYED,
        ;

        public static LoadStat[] getAll() {
            // Returns a new array of all five states; keep it in step with the constants.
            return new LoadStat[]{
                    IDLE,
                    LOADING,
                    LOADED,
                    ERROR,
                    DESTROYED,
            };
        }
    }

}
