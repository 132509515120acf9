// Plain stand-in for Google Mobile Ads (an ad service that cannot be had here): only the members 007's adapters call.
package com.google.android.gms.ads.rewarded;

public interface RewardItem {
    /** The reward of an ad unit that has none configured, as the SDK gives it. */
    RewardItem DEFAULT_REWARD = new RewardItem() {
        @Override
        public String getType() {
            return "";
        }

        @Override
        public int getAmount() {
            return 0;
        }
    };

    String getType();

    int getAmount();
}
