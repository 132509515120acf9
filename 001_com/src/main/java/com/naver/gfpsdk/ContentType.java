/*
 * Maps the supported content kinds to their MIME type strings, with a case-insensitive lookup from
 * a MIME string back to the constant.
 */
package com.naver.gfpsdk;

public enum ContentType {
    JPEG("image/jpeg"),
    PNG("image/png"),
    GIF("image/gif"),
    TEXT("text/plain"),
    HTML("text/html"),
    JSON("application/json"),
    JAVASCRIPT("text/javascript"),
    ;

    public final String mimeType;

    ContentType(String mimeType) {
        this.mimeType = mimeType;
    }

    /**
     * Scans values() in order, ignoring case, so "IMAGE/PNG" yields PNG. An unknown or null value
     * returns null.
     */
    public static ContentType valueOfDesc(String value) {
        for (ContentType contentType : values()) {
            if (contentType.mimeType.equalsIgnoreCase(value)) return contentType;
        }

        return null;
    }

    public static ContentType[] getAll() {
        // Builds a new array on every call from an explicit list, so a new constant must be added
        // here as well.
        return new ContentType[]{
                JPEG,
                PNG,
                GIF,
                TEXT,
                HTML,
                JSON,
                JAVASCRIPT,
        };
    }

    public String getDesc() {
        return mimeType;
    }
}
