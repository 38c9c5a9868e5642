package cz.dorvezo.commons;

import android.os.Handler;

import java.time.Duration;
import java.util.function.Predicate;

/**
 * Runs tick on the handler after the initial delay, then every period for as long as it returns
 * true. A start while it runs adds no second chain.
 */
public class Heartbeat<T> {
    private final Handler mHandler;
    private final Predicate<T> mTick;
    private final Duration mInitialDelay;
    private final Duration mPeriod;
    /**
     * Guarded by this; only a tick that returns false clears it.
     */
    private boolean mRunning = false;

    public Heartbeat(Handler handler, Predicate<T> tick, Duration initialDelay, Duration period) {
        mHandler = handler;
        mTick = tick;
        mInitialDelay = initialDelay;
        mPeriod = period;
    }

    public synchronized void start(T arg) {
        // A start while running is dropped with its arg; the chain keeps ticking with the first
        // arg.
        if (mRunning) {
            return;
        }
        mRunning = true;
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The tick runs on the handler's thread without the lock. The next delay counts
                // from its end: with 1 s initial delay and 5 s period, ticks fall at about 1 s, 6
                // s and 11 s.
                if (mTick.test(arg)) {
                    mHandler.postDelayed(this, mPeriod.toMillis());
                } else {
                    // Cleared under the lock, so a start after this posts a fresh chain.
                    synchronized (Heartbeat.this) {
                        mRunning = false;
                    }
                }
            }
        }, mInitialDelay.toMillis());
    }
}
