// Stand-in for the host's API: a value that may be absent.
package com.atlassian.upm.api.util;

import java.util.NoSuchElementException;

public final class Option<T> {
    private static final Option<?> NONE = new Option<>();

    private Option() {
    }

    @SuppressWarnings("unchecked")
    public static <T> Option<T> none() {
        return (Option<T>) NONE;
    }

    public boolean isDefined() {
        return false;
    }

    public T get() {
        throw new NoSuchElementException("Option is empty");
    }
}
