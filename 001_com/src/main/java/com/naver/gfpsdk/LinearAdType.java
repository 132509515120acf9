/*
 * Lists the linear ad placements and resolves a string back to its constant. Each placement
 * carries a lookup string plus fixed break-position and placement-type codes.
 */
package com.naver.gfpsdk;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public enum LinearAdType {
    PRE_ROLL("pre", "1", "1"),
    MID_ROLL("mid", "2", "1"),
    POST_ROLL("post", "3", "1"),
    STANDALONE("standalone", "4","-1"),
    UNKNOWN("unknown", "5","-1");

    @NonNull
    public final String value;
    @NonNull
    public final String breakPosition;
    @NonNull
    public final String placementType;

    LinearAdType(@NonNull String value, @NonNull String breakPosition, @NonNull String placementType) {
        this.value = value;
        this.breakPosition = breakPosition;
        this.placementType = placementType;
    }

    @Nullable
    public static LinearAdType parsingFromValue(String value) {
        for (LinearAdType linearAdType : LinearAdType.values()) {
            if (linearAdType.getValue().equalsIgnoreCase(value)) {
                return linearAdType;
            }
        }
        return null;
    }

    /**
     * Builds a new array on every call, so a caller may change it without affecting other callers.
     * The order matches declaration order.
     */
    public static LinearAdType[] getAll() {
        return new LinearAdType[]{
            PRE_ROLL,
            MID_ROLL,
            POST_ROLL,
            STANDALONE,
            UNKNOWN,
        };
    }

    @NonNull
    public String getValue() {
        return value;
    }

    @NonNull
    public String getBreakPosition() {
        return breakPosition;
    }

    @NonNull
    public String getPlacementType() {
        return placementType;
    }
}
