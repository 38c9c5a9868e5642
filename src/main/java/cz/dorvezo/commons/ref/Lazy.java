/*
 * Builds its value with the factory on the first get(), by double-checked locking on a volatile
 * field, so later reads take no lock.
 */
package cz.dorvezo.commons.ref;

import java.util.function.Supplier;

/**
 * Creates its value once, on the first get(); thread-safe.
 */
public final class Lazy<T> implements Supplier<T> {
    private final Supplier<T> mFactory;
    private volatile T mValue;

    private Lazy(Supplier<T> factory) {
        mFactory = factory;
    }

    public static <T> Lazy<T> of(Supplier<T> factory) {
        return new Lazy<>(factory);
    }

    @Override
    public T get() {
        T value = mValue;
        // A factory that returns null runs again on each later get.
        if (value == null) {
            synchronized (this) {
                if (mValue == null) {
                    mValue = mFactory.get();
                }
                value = mValue;
            }
        }
        return value;
    }
}
