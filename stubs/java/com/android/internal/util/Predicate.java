// Stand-in for the framework's com.android.internal.util.Predicate, which Fresco's caches take.
package com.android.internal.util;

public interface Predicate<T> {
    boolean apply(T t);
}
