package cz.dorvezo.libsoftphone;

import cz.dorvezo.libsoftphone.support.SDKServices;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The SDK's runtime: initialized by the app's startup, ended by a TerminateTask.
 */
public final class Instance {
    /**
     * Iteration reads a snapshot, so a listener added during terminate does not run, and the clear
     * drops it.
     */
    private static final List<Runnable> sOnTerminated = new CopyOnWriteArrayList<>();
    private static volatile boolean sInitialized = false;

    private Instance() {
    }

    public static boolean isInitialized() {
        return sInitialized;
    }

    /**
     * Starts the runtime and creates the SDK's services; does nothing when it already runs.
     */
    public static synchronized void initialize() {
        // A second call does nothing, so the services are created once per run.
        if (!sInitialized) {
            SDKServices.create();
            // Set only after the services exist, so isInitialized never reports true before they
            // do.
            sInitialized = true;
        }
    }

    /**
     * Runs the listener once, when the runtime ends.
     */
    public static void addOnTerminatedListener(Runnable listener) {
        sOnTerminated.add(listener);
    }

    /**
     * Ends the runtime: it is neither initialized nor terminating any more.
     */
    public static synchronized void terminate() {
        // Clearing terminating here lets a later startup upgrade pass its check again.
        sInitialized = false;
        State.sTerminating = false;
        for (Runnable listener : sOnTerminated) {
            listener.run();
        }
        // Listeners are one-shot; each run must add its own again.
        sOnTerminated.clear();
    }

    public static final class State {
        private static volatile boolean sTerminating = false;

        private State() {
        }

        public static boolean isTerminating() {
            return sTerminating;
        }

        public static void setTerminating(boolean terminating) {
            sTerminating = terminating;
        }
    }
}
