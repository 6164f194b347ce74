/*
 * Wraps a list for stream-style queries; each step runs at once and copies into a new list, so no
 * step changes the wrapped one.
 */
package com.ralverex.helpers;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Queries over a list, each step giving a new query.
 */
public final class ListQuery<T> {

    private final List<T> items;

    private ListQuery(List<T> items) {
        // of keeps the caller's list itself, so later changes to it show in anyMatch and toList of
        // that query.
        this.items = items;
    }

    public static <T> ListQuery<T> of(List<T> items) {
        return new ListQuery<>(items);
    }

    public ListQuery<T> filter(Predicate<? super T> predicate) {
        return new ListQuery<>(items.stream().filter(predicate).collect(Collectors.toList()));
    }

    public boolean anyMatch(Predicate<? super T> predicate) {
        return items.stream().anyMatch(predicate);
    }

    /**
     * Keeps the first item of each key.
     */
    public <K> ListQuery<T> distinctBy(Function<? super T, K> key) {
        Set<K> seen = new HashSet<>();
        // seen fills as filter runs through the items in order, so the first of each key stays:
        // keyed by length, a, bb, cc keep a and bb.
        return filter(item -> seen.add(key.apply(item)));
    }

    public <R> ListQuery<R> map(Function<? super T, R> mapper) {
        return new ListQuery<>(items.stream().map(mapper).collect(Collectors.toList()));
    }

    /**
     * A new list that the caller may change.
     */
    public List<T> toList() {
        return new ArrayList<>(items);
    }
}
