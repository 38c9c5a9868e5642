package cz.dorvezo.libsoftphone.internal.util;

import java.util.concurrent.locks.Lock;

public final class LockUtil {
    private LockUtil() {
    }

    /**
     * Locks the lock; closing the result unlocks it, for use in try-with-resources.
     */
    public static Unlocker closeableLock(Lock lock) {
        // Locked before the Unlocker exists, so a failing lock leaves nothing to unlock.
        lock.lock();
        return lock::unlock;
    }

    public interface Unlocker extends AutoCloseable {
        /**
         * Declares no checked exception, so try-with-resources needs no catch.
         */
        @Override
        void close();
    }
}
