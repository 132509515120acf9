package com.naver.gfpsdk.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * A copy of a list that can be narrowed step by step. A null list gives an empty one.
 */
public class FilterableList<T> {

    @NonNull
    private final List<T> items;

    public FilterableList(@Nullable Collection<T> items) {
        this.items = items == null ? new ArrayList<>() : new ArrayList<>(items);
    }

    /**
     * The items that pass the predicate, in their order.
     */
    @NonNull
    public FilterableList<T> filter(@NonNull Predicate<T> predicate) {
        List<T> filtered = new ArrayList<>();
        for (T item : items) {
            if (predicate.test(item)) {
                filtered.add(item);
            }
        }
        return new FilterableList<>(filtered);
    }

    @NonNull
    public <R> List<R> transform(@NonNull Function<T, R> function) {
        List<R> transformed = new ArrayList<>();
        for (T item : items) {
            transformed.add(function.apply(item));
        }
        return transformed;
    }

    @NonNull
    public List<T> getItems() {
        return items;
    }
}
