/*
 * Maps gender values to one-letter codes, with a case-insensitive lookup from a code back to the
 * constant.
 */
package com.naver.gfpsdk;

public enum GenderType {
    MALE("M"),
    FEMALE("F"),
    UNKNOWN("O");

    public final String code;

    GenderType(String code) {
        this.code = code;
    }

    /**
     * "m" yields MALE. Null or an unlisted code returns null, not UNKNOWN.
     */
    public static GenderType valueOfCode(String value) {
        for (GenderType genderType : values()) {
            if (genderType.code.equalsIgnoreCase(value)) return genderType;
        }

        return null;
    }

    public static GenderType[] getAll() {
        // Returns a fresh, explicitly listed array; keep it in step with the constants.
        return new GenderType[]{
                MALE,
                FEMALE,
                UNKNOWN,
        };
    }

    public String getCode() {
        return code;
    }
}
