package cz.dorvezo.libsoftphone.support;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.internal.service.ElevationStateManager;

/**
 * Shuts the SDK down: execute() begins the termination, and its end, posted on the main thread,
 * degrades the process, ends the SDK's runtime and calls onTerminated().
 */
public abstract class TerminateTask {
    /**
     * One field, so cancel removes exactly the runnable that execute posted.
     */
    private final Runnable mEnd = () -> {
        ElevationStateManager.getInstance().stop();
        Instance.terminate();
        onTerminated();
    };

    public void execute() {
        // Set before posting, so startup upgrades fail from here until the end runs or cancel.
        Instance.State.setTerminating(true);
        AndroidUtil.handler.post(mEnd);
    }

    /**
     * Before the end has run, removes it, so that onTerminated() is never called.
     */
    public void cancel() {
        AndroidUtil.handler.removeCallbacks(mEnd);
        // Cleared only after the removal, so upgrades stay blocked until the end can no longer
        // run.
        Instance.State.setTerminating(false);
    }

    protected abstract void onTerminated();
}
