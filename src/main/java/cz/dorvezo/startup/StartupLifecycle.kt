package cz.dorvezo.startup

import android.content.ComponentName
import cz.dorvezo.ali.Log
import cz.dorvezo.libsoftphone.Instance

/**
 * How far the app is brought up.
 */
class StartupLifecycle(private val services: ApplicationServices) {
    /**
     * Ordered by declaration, so Created compares below Ready.
     */
    enum class State {
        Created,
        Ready,
    }

    private val LOG = Log(StartupLifecycle::class.java)

    var state = State.Created
        private set

    /**
     * Below target, initializes the SDK and starts the application services; at or above target
     * it does nothing.
     *
     * @throws IllegalStateException while the SDK is terminating
     */
    @Synchronized
    fun tryLifecycleUpgrade(target: State, requester: ComponentName) {
        // Checked before the state, so even an upgrade to a reached target throws while
        // terminating.
        check(!Instance.State.isTerminating()) { "SDK is terminating, no upgrade to $target for ${requester.className}" }
        if (state >= target) {
            return
        }
        LOG.info("Upgrading from %s to %s for %s", state, target, requester.className)
        Instance.initialize()
        services.start()
        // Stays Ready after Instance.terminate, so later upgrades do nothing and the SDK stays
        // down.
        state = target
    }
}
