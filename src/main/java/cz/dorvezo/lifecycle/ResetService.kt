package cz.dorvezo.lifecycle

import android.content.Context
import android.content.Intent
import cz.dorvezo.commons.Disposable
import cz.dorvezo.startup.ApplicationServices

/**
 * Ends the app: exits or restarts the process once the SDK has shut down.
 */
interface ResetService : ApplicationServices.Service {
    fun requestReset()

    fun showResetAppDialog(context: Context)

    fun doResetIfNeeded(context: Context): Boolean

    fun resetIfRequested()

    fun terminate(intent: TerminationIntent)

    fun isResetting(): Boolean

    fun isRunning(): Boolean

    fun addOnTerminateListener(listener: Runnable): Disposable

    fun addOnBeforeTerminateListener(listener: Runnable): Disposable

    /**
     * Sealed: Exit and Restart are the only kinds, so a when over them needs no else branch.
     */
    sealed class TerminationIntent {
        /**
         * A single instance, so checks against it compare by identity.
         */
        object Exit : TerminationIntent()

        /**
         * @param customLauncher what starts after the restart; the default launcher when null
         */
        class Restart(val customLauncher: Intent? = null) : TerminationIntent()
    }
}
