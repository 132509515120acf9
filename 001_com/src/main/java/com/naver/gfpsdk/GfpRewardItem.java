package com.naver.gfpsdk;

/**
 * Represents a reward for a reward based video ad.
 */
public class GfpRewardItem {

    /**
     * Both fields are final and set only here. Amount is stored as given, with no range check.
     */
    public final String type;
    public final int amount;

    /**
     * Constructs a {@code GfpRewardItem}.
     */
    public GfpRewardItem(String type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    /**
     * Gets the reward type.
     */
    public String getType() {
        return type;
    }

    /**
     * Gets the reward amount.
     */
    public int getAmount() {
        return amount;
    }
}
