package cz.dorvezo.commons;

import java.util.concurrent.atomic.AtomicBoolean;

public interface Disposable {
    void dispose();

    /**
     * @return a disposable that is already disposed
     */
    static Disposable disposed() {
        // Does nothing, so disposing it any number of times is harmless.
        return () -> {
        };
    }

    /**
     * @return a disposable that runs the action on its first dispose only
     */
    static Disposable fromRunnable(Runnable action) {
        // compareAndSet lets only one of several concurrent or repeated disposes run the action.
        AtomicBoolean disposed = new AtomicBoolean();
        return () -> {
            if (disposed.compareAndSet(false, true)) {
                action.run();
            }
        };
    }
}
