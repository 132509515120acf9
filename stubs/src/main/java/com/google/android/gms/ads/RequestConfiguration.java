// Plain stand-in for Google Mobile Ads (an ad service that cannot be had here): only the members 007's adapters call.
package com.google.android.gms.ads;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds test device ids and the two tags as set on its Builder, copying the id list at build time;
 * toBuilder gives a builder preset to the same values. Unlike the SDK's class, this stub has no
 * getters, so a built configuration cannot be read back.
 */
public final class RequestConfiguration {
    public static final int TAG_FOR_CHILD_DIRECTED_TREATMENT_UNSPECIFIED = -1;
    public static final int TAG_FOR_CHILD_DIRECTED_TREATMENT_FALSE = 0;
    public static final int TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE = 1;
    public static final int TAG_FOR_UNDER_AGE_OF_CONSENT_UNSPECIFIED = -1;
    public static final int TAG_FOR_UNDER_AGE_OF_CONSENT_FALSE = 0;
    public static final int TAG_FOR_UNDER_AGE_OF_CONSENT_TRUE = 1;

    private final List<String> testDeviceIds;
    private final int tagForChildDirectedTreatment;
    private final int tagForUnderAgeOfConsent;

    private RequestConfiguration(Builder builder) {
        testDeviceIds = new ArrayList<>(builder.testDeviceIds);
        tagForChildDirectedTreatment = builder.tagForChildDirectedTreatment;
        tagForUnderAgeOfConsent = builder.tagForUnderAgeOfConsent;
    }

    public Builder toBuilder() {
        return new Builder()
                .setTestDeviceIds(testDeviceIds)
                .setTagForChildDirectedTreatment(tagForChildDirectedTreatment)
                .setTagForUnderAgeOfConsent(tagForUnderAgeOfConsent);
    }

    public static final class Builder {
        private final List<String> testDeviceIds = new ArrayList<>();
        private int tagForChildDirectedTreatment = TAG_FOR_CHILD_DIRECTED_TREATMENT_UNSPECIFIED;
        private int tagForUnderAgeOfConsent = TAG_FOR_UNDER_AGE_OF_CONSENT_UNSPECIFIED;

        public Builder setTestDeviceIds(List<String> ids) {
            testDeviceIds.clear();
            if (ids != null) {
                testDeviceIds.addAll(ids);
            }
            return this;
        }

        public Builder setTagForChildDirectedTreatment(int tag) {
            tagForChildDirectedTreatment = tag;
            return this;
        }

        public Builder setTagForUnderAgeOfConsent(int tag) {
            tagForUnderAgeOfConsent = tag;
            return this;
        }

        public RequestConfiguration build() {
            return new RequestConfiguration(this);
        }
    }
}
