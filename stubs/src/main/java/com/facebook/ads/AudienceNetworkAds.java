// Plain stand-in for Meta Audience Network (an ad service that cannot be had here): only the members 008's adapters call.
package com.facebook.ads;

import android.content.Context;

public final class AudienceNetworkAds {
    private AudienceNetworkAds() {
    }

    public static InitSettingsBuilder buildInitSettings(Context context) {
        return new InitSettingsBuilder();
    }

    public interface InitListener {
        void onInitialized(InitResult result);
    }

    public interface InitResult {
        boolean isSuccess();

        String getMessage();
    }

    /** Initialization always succeeds; the listener hears of it on the main thread. */
    public static final class InitSettingsBuilder {
        private InitListener listener;

        private InitSettingsBuilder() {
        }

        public InitSettingsBuilder withInitListener(InitListener listener) {
            this.listener = listener;
            return this;
        }

        public void initialize() {
            InitListener listener = this.listener;
            if (listener == null) {
                return;
            }
            StandIn.post(() -> listener.onInitialized(new InitResult() {
                @Override
                public boolean isSuccess() {
                    return true;
                }

                @Override
                public String getMessage() {
                    return "Initialized";
                }
            }));
        }
    }
}
