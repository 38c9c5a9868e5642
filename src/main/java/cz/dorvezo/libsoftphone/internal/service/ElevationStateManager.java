package cz.dorvezo.libsoftphone.internal.service;

import android.app.ActivityManager;
import android.os.Build;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.JNI;
import cz.dorvezo.ali.Log;
import cz.dorvezo.commons.Disposable;
import cz.dorvezo.commons.Heartbeat;
import cz.dorvezo.commons.ref.Lazy;
import cz.dorvezo.commons.util.ThreadUtil;
import cz.dorvezo.libsoftphone.internal.BatteryOptimizationUtil;
import cz.dorvezo.libsoftphone.internal.process.Privilege;
import cz.dorvezo.libsoftphone.internal.process.PrivilegeServiceListener;
import cz.dorvezo.libsoftphone.internal.process.PrivilegedManager;
import cz.dorvezo.libsoftphone.internal.util.LockUtil;

import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Tracks whether the process runs behind a foreground service. States go Degraded -> Elevating ->
 * Elevated -> Degrading -> Degraded. start() and stop() run on the main thread under the write
 * lock. A stop is delayed by STOP_TIMEOUT_MS, so a start that arrives in that window cancels it
 * instead of tearing down and elevating again.
 */
public class ElevationStateManager {

    /**
     * State of the process elevation.
     */
    public enum State {
        /**
         * Process is running at normal priority. UI-dependent flows are available. Expect
         * failures of long-running background tasks due to process tree hierarchy.
         */
        Degraded,

        /**
         * Process is in the process of degradation. UI-dependent flows may be available,
         * but make sure to not rely on them too much.
         */
        Degrading,

        /**
         * Process is in the process of elevation. UI-dependent flows are not available.
         */
        Elevating,

        /**
         * Process is elevated into a foreground service. Ongoing background tasks should
         * not be affected by process tree hierarchy.
         */
        Elevated,
    }

    private static final Log LOG = new Log(ElevationStateManager.class);
    private static final Lazy<ElevationStateManager> sInstance = Lazy.of(ElevationStateManager::new);

    /**
     * Grace period between a stop request and the actual degradation.
     */
    private static final long STOP_TIMEOUT_MS = 2000L;

    private final Handler mHandler;
    private final PrivilegedManager mPrivilegedManager;
    private final Heartbeat<Void> mHeartbeat;

    /**
     * Each queue is replaced whole with getAndSet when dispatched. Tasks added during a dispatch
     * go to the fresh queue and wait for the next transition. Tasks are added under the read lock,
     * so none is added between a state check and a dispatch. A disposable removes the task from the
     * queue it was added to.
     */
    private final AtomicReference<Queue<Runnable>> mOnElevated =
            new AtomicReference<>(new ConcurrentLinkedQueue<>());
    private final AtomicReference<Queue<Runnable>> mOnDegraded =
            new AtomicReference<>(new ConcurrentLinkedQueue<>());

    private boolean mIsTeardownActive = false;
    private boolean mStartIsPending = false;
    private boolean mStopIsPending = false;

    @Nullable
    private ElevatedContext mElevatedContext = null;

    @NonNull
    private ElevationStrategy mStrategy = new ElevationStrategy.Default();

    private final ReadWriteLock mStateRWLock = new ReentrantReadWriteLock();
    private final Lock mRState = mStateRWLock.readLock();
    private final Lock mWState = mStateRWLock.writeLock();
    private State mState = State.Degraded;

    /**
     * Instant.MIN means no temporary permission until allowFor or allowUntilUTC sets one.
     */
    private Instant mTemporarilyAllowedUntil = Instant.MIN;

    public ElevationStateManager(
            Handler handler,
            PrivilegedManager privilegedManager,
            LifecycleOwner lifecycleOwner
    ) {
        mHandler = handler;
        mPrivilegedManager = privilegedManager;
        mHeartbeat = new Heartbeat<>(
                handler,
                this::tickHeartbeat,
                Duration.of(1, ChronoUnit.SECONDS),
                Duration.of(5, ChronoUnit.SECONDS)
        );

        lifecycleOwner.getLifecycle().addObserver(new DefaultLifecycleObserver() {
            @Override
            public void onResume(@NonNull LifecycleOwner owner) {
                // Set by a failed start or a failed elevation. It is fulfilled at most once per
                // failure, when the process returns to foreground.
                if (mStartIsPending) {
                    mStartIsPending = false;
                    LOG.info("Fulfilling pending request");
                    start("pending-on-resume");
                }
            }
        });

        mPrivilegedManager.registerServiceListener(new PrivilegeServiceListener() {
            @Override
            public EnumSet<Privilege> getTargetPrivileges() {
                return EnumSet.of(Privilege.PhoneCall);
            }
            @Override
            public void onRestarted(Privilege privilege) {
                // A restarted PhoneCall service elevates again. The Sticky strategy is told
                // elevation is back. Any other strategy immediately plans a stop, so the process
                // degrades again after STOP_TIMEOUT_MS.
                ElevationStateManager.this.start("service-restart-" + privilege.name());
                if (mStrategy instanceof ElevationStrategy.Sticky) {
                    ((ElevationStrategy.Sticky) mStrategy).notifyElevationRestored();
                } else {
                    stop();
                }
            }
        });
    }

    private ElevationStateManager() {
        this(
                AndroidUtil.handler,
                PrivilegedManager.getInstance(),
                ProcessLifecycleOwner.get()
        );
    }

    @JNI
    public static ElevationStateManager getInstance() {
        return sInstance.get();
    }

    public ElevationStrategy getStrategy() {
        return mStrategy;
    }

    /**
     * Set custom strategy for elevating the process. Default unlocks tasks required for incoming
     * calls and message polling. Implement your own for complete control over the app's background
     * behavior.
     */
    public void setStrategy(ElevationStrategy strategy) {
        mStrategy = strategy;
    }

    /**
     * Your best guess whether process elevation and a foreground service is required. Using this
     * instead of blindly using {@link #start(String)} prevents unexpected crashes such as
     * {@code android.app.ForegroundServiceStartNotAllowedException}.
     * <p>
     * Starting from Android API 31, foreground services require special permissions to be started.
     * If the process is in background, the restrictions are more intense. However, if the process
     * has been in foreground shortly before, or is exempt from battery saver, the restrictions
     * are lifted.
     * <p>
     * Calling {@link #start(String)}, {@link #stop()} when process elevation cannot be started
     * will cause the state manager to remember the attempt for as long as possible
     * (i.e. until the process returns to foreground) and handle the request sequentially.
     *
     * @implSpec can be called from any thread
     */
    @JNI
    public boolean canStart() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            LOG.info("Can start: true (SDK < S)");
            return true;
        }

        // start() already holds the write lock when it calls canStart(). ReentrantReadWriteLock
        // lets the write-lock holder also take the read lock, so this does not deadlock.
        try (var ignored = LockUtil.closeableLock(mRState)) {
            // If the process elevation has already been started, return true because a new
            // foreground service can start really quickly if one is already 'running'.
            if (mState == State.Elevated) {
                LOG.info("Can start: true (already elevated)");
                return true;
            }

            // If the process elevation has been manually allowed, return true in case the
            // app detects any event that should trigger some behavior.
            if (mTemporarilyAllowedUntil.isAfter(Instant.now())) {
                LOG.info("Can start: true (temporarily allowed until %s)", mTemporarilyAllowedUntil);
                return true;
            }
        }

        // If the process optimization has been ignored, then this function should return true
        // since it might have been whitelisted by an external means such as app settings.
        if (BatteryOptimizationUtil.isIgnoring()) {
            LOG.info("Can start: true (battery optimization is ignored)");
            return true;
        }

        // Return true if the importance is foreground or foreground service because that implies
        // that foreground service will be started successfully
        ActivityManager.RunningAppProcessInfo appProcessInfo = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(appProcessInfo);
        // Lower importance values mean more important processes. This check is true for foreground
        // and foreground-service processes.
        boolean canStart = appProcessInfo.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND_SERVICE;
        LOG.info("Can start: %s (importance: %d)", canStart, appProcessInfo.importance);
        return canStart;

    }

    /**
     * Elevates the process to have higher priority. Successive calls to {@link #start(String)} and
     * {@link #stop()} will be streamlined into a single operation.
     *
     * @implSpec can be called from UI thread
     */
    @JNI
    public boolean start(String reason) {
        ThreadUtil.assertMainThread();
        try (var ignored = LockUtil.closeableLock(mWState)) {
            try {
                // A pending teardown is cancelled first. start() during the delay then sees
                // Elevated and keeps the running service.
                stopTeardown();
                if (mState != State.Degraded) {
                    LOG.debug("Ignoring start, already in state %s", mState.name());
                    mStopIsPending = false;
                    return true;
                }

                if (!canStart()) {
                    throw new RuntimeException("Not privileged enough");
                }

                setState(State.Elevating);
                if (!requestStart(reason)) {
                    throw new RuntimeException("Could not bind");
                }
                mHeartbeat.start(null);
                return true;
            } catch (Throwable e) {
                setState(State.Degraded);
                mStartIsPending = true;

                LOG.warning("Cannot start foreground service for %s, reason: %s", reason, e);
                notifyDegraded();
            }
        }
        return false;
    }

    /**
     * Degrades the process to normal priority. Successive calls to {@link #start(String)} and
     * {@link #stop()} will be streamlined into a single operation.
     *
     * @implSpec can be called from UI thread
     */
    @JNI
    public boolean stop() {
        ThreadUtil.assertMainThread();
        try (var ignored = LockUtil.closeableLock(mWState)) {
            try {
                // A stop while a teardown is already scheduled changes nothing. A stop in Degraded
                // or Degrading also just returns true.
                if (isTeardownActive()) {
                    return true;
                } else if (mState == State.Elevating) {
                    mStopIsPending = true;
                }

                if (mState == State.Elevated) {
                    LOG.info("Planning process degradation");
                    startTeardown();
                    return true;
                }
            } catch (Throwable e) {
                LOG.warning("Cannot plan process degradation, reason: %s", e);
                return false;
            }
        }
        return true;
    }

    /**
     * Processing certain event types may have different results (or even crash) depending on which
     * foreground stage the process is at, especially Android 12+ due to intricate foreground
     * service behavior restrictions.
     * <p>
     * When entering the {@link #start(String)} phase, the resulting state might not be obvious at
     * first. This method notifies {@link ElevationStateManager} that an unobservable event has
     * occurred and it is expected to lead to backgrounding the app.
     *
     * @param duration duration for which the start will be allowed
     */
    public void allowFor(Duration duration) {
        ThreadUtil.assertMainThread();
        try (var ignored = LockUtil.closeableLock(mWState)) {
            // The window is measured from now. A zero or negative duration leaves start no longer
            // allowed.
            mTemporarilyAllowedUntil = Instant.now().plus(duration);
            LOG.info("Start allowed until: %s", mTemporarilyAllowedUntil);
        }
    }

    /**
     * Allows starting the process elevation until a specific point in time.
     *
     * @param epochSeconds see {@link #allowFor(Duration)}
     * @implSpec can be called from UI thread
     */
    @JNI
    public void allowUntilUTC(long epochSeconds) {
        ThreadUtil.assertMainThread();
        try (var ignored = LockUtil.closeableLock(mWState)) {
            // Seconds since the Unix epoch in UTC. A past value disables the permission.
            mTemporarilyAllowedUntil = Instant.ofEpochSecond(epochSeconds);
            LOG.info("Start allowed until: %s", mTemporarilyAllowedUntil);
        }
    }

    /**
     * For running UI tasks when process is elevated into foreground service. Disposing the result
     * does not cleanup the task, only prevent it from running.
     *
     * @return cancellation token
     */
    public Disposable runWhenElevated(Runnable task) {
        try (var ignored = LockUtil.closeableLock(mRState)) {
            // While already elevated, the task is posted to the handler rather than run inline, so
            // it always runs on the handler thread.
            if (mState == State.Elevated) {
                mHandler.post(task);
                return Disposable.disposed();
            }

            final Queue<Runnable> queue = mOnElevated.get();
            queue.add(task);
            return Disposable.fromRunnable(() -> queue.remove(task));
        }
    }

    /**
     * For running tasks when process is normal priority. Disposing the result only prevent the task
     * from running.
     *
     * @return cancellation token
     */
    public Disposable runWhenDegraded(Runnable task) {
        try (var ignored = LockUtil.closeableLock(mRState)) {
            // While already degraded, the task is posted to the handler rather than run inline, so
            // it always runs on the handler thread.
            if (mState == State.Degraded) {
                mHandler.post(task);
                return Disposable.disposed();
            }

            final Queue<Runnable> queue = mOnDegraded.get();
            queue.add(task);
            return Disposable.fromRunnable(() -> queue.remove(task));
        }
    }

    public State getState() {
        try (var ignored = LockUtil.closeableLock(mRState)) {
            return mState;
        }
    }

    private void setState(State newState) {
        // Repeated sets to the same state send no notification to native code.
        if (mState == newState) {
            return;
        }
        LOG.debug("State switch from %s to %s", mState.name(), newState.name());
        mState = newState;
        postStateChange(mState);
    }

    @JNI
    private native void heartbeat();

    /**
     * Returns false once Degraded, and true while any other state holds. The native heartbeat is
     * only called in the latter case.
     */
    private boolean tickHeartbeat(@Nullable Void unused) {
        try (var ignored = LockUtil.closeableLock(mRState)) {
            if (mState == State.Degraded) {
                return false;
            }
        }

        try {
            heartbeat();
        } catch (UnsatisfiedLinkError e) {
            // bindings lost -> c++ object is freed -> jni-exit
        }
        return true;
    }

    @JNI
    private native void stateChanged(int newStateOrdinal);

    private void postStateChange(final State state) {
        // Native code receives the ordinal, so reordering the State constants changes what it
        // sees.
        mHandler.post(() -> {
            try {
                stateChanged(state.ordinal());
            } catch (UnsatisfiedLinkError e) {
                // bindings lost -> c++ object is freed -> jni-exit
            }
        });
    }

    private void notifyElevated() {
        dispatchPendingTasks(new ArrayList<>(mOnElevated.getAndSet(
                new ConcurrentLinkedQueue<>()))
        );
    }

    private void notifyDegraded() {
        dispatchPendingTasks(new ArrayList<>(mOnDegraded.getAndSet(
                new ConcurrentLinkedQueue<>()))
        );
    }

    private void dispatchPendingTasks(List<Runnable> tasks) {
        if (tasks.isEmpty()) {
            return;
        }
        mHandler.post(() -> {
            LOG.info("Dispatching pending requests (%d)", tasks.size());
            final long start = System.currentTimeMillis();
            for (Runnable task : tasks) {
                task.run();
            }
            final long end = System.currentTimeMillis();
            LOG.info("Dispatched pending requests in %d ms", end - start);
        });
    }

    /**
     * Runs after the delay. The state is checked again because elevation may have been lost
     * meanwhile.
     */
    private final Runnable teardown = () -> {
        try (var ignored = LockUtil.closeableLock(mWState)) {
            if (mState != State.Elevated) {
                LOG.warning("Trying to degrade degraded process");
                return;
            }

            setState(State.Degrading);
            requestStop();
            // Cleared inside the write lock, before the Degraded notification, so a following stop
            // schedules a fresh teardown.
            mIsTeardownActive = false;
            LOG.info("Process degraded");

            setState(State.Degraded);
            notifyDegraded();
        }
    };

    private void startTeardown() {
        if (isTeardownActive()) {
            stopTeardown();
        }
        // If the delayed post is rejected, teardown runs at once and the active flag stays false.
        if (!mHandler.postDelayed(teardown, STOP_TIMEOUT_MS)) {
            LOG.warning("Failed to delay teardown");
            teardown.run();
            return;
        }

        mIsTeardownActive = true;
        LOG.info("Degrading process in %d ms", STOP_TIMEOUT_MS);
    }

    private boolean isTeardownActive() {
        return mIsTeardownActive;
    }

    private void stopTeardown() {
        if (!isTeardownActive()) {
            return;
        }
        mHandler.removeCallbacks(teardown);
        mIsTeardownActive = false;
        LOG.info("Planned process degradation aborted");
    }

    private boolean requestStart(String reason) {
        LOG.info("Requesting process elevation for %s", reason);
        // A null context from the manager means the service could not be bound. start() then
        // treats this as failure.
        mElevatedContext = mPrivilegedManager.start(() -> new ElevatedContext(
                new ElevationStateChanged() {
                    @Override
                    public void onSuccess() {
                        ThreadUtil.assertMainThread();
                        try (var ignored = LockUtil.closeableLock(mWState)) {
                            // Callbacks that arrive after start was abandoned or teardown began
                            // are ignored.
                            if (mState != State.Elevating) {
                                LOG.error("Unexpected state when succeeded %s", mState.name());
                                return;
                            }
                            setState(State.Elevated);

                            if (mStopIsPending) {
                                mStopIsPending = false;
                                startTeardown();
                                return;
                            }

                            LOG.info("Process elevated for %s", reason);
                            notifyElevated();
                        }
                    }

                    @Override
                    public void onFailure(EnumSet<Privilege> missing, Throwable error) {
                        try (var ignored = LockUtil.closeableLock(mWState)) {
                            if (mState != State.Elevating) {
                                LOG.error("Unexpected state when failed %s", mState.name());
                                return;
                            }

                            // A failed elevation is retried on the next onResume, as with an
                            // immediate failure in start(). A stop planned meanwhile is met.
                            mStartIsPending = true;
                            mStopIsPending = false;
                            setState(State.Degraded);
                            notifyDegraded();
                            LOG.warning("Failed to initialize context for %s: %s", reason, error);
                        }
                    }
                })).get();
        return mElevatedContext != null;
    }

    private void requestStop() {
        LOG.info("Requesting process degradation");
        // The context is dropped after stopping, so a later start always creates a new one.
        mPrivilegedManager.stop(mElevatedContext);
        mElevatedContext = null;
    }
}
