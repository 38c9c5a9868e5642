/*
 * Throws IllegalStateException naming the current thread unless it is the main looper's thread,
 * also on threads that have no looper.
 */
package cz.dorvezo.commons.util;

import android.os.Looper;

public final class ThreadUtil {
    private ThreadUtil() {
    }

    public static void assertMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Not on the main thread: " + Thread.currentThread().getName());
        }
    }
}
