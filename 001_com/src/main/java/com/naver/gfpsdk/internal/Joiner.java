package com.naver.gfpsdk.internal;

import androidx.annotation.NonNull;

/**
 * Joins the string forms of items with one separator character.
 */
public final class Joiner {

    private final char separator;

    private Joiner(char separator) {
        this.separator = separator;
    }

    @NonNull
    public static Joiner on(char separator) {
        return new Joiner(separator);
    }

    /**
     * Null items are written as "null"; an empty iterable gives "".
     */
    @NonNull
    public String join(@NonNull Iterable<?> items) {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (Object item : items) {
            if (!first) {
                sb.append(separator);
            }
            sb.append(item);
            first = false;
        }
        return sb.toString();
    }
}
