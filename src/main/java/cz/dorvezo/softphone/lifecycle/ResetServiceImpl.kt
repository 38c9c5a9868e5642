/*
 * Tracks whether runtime services are up and sends termination events to registered listeners,
 * while passing the actual exit or restart to a Termination built from the request. terminate()
 * creates that Termination with this object as its Callback. The Termination then calls
 * onStartTermination, isSdkRunning and onCompleteTermination back here. The running flag set by
 * onRuntimeServicesStarted decides whether the full terminate task runs.
 */
package cz.dorvezo.softphone.lifecycle

import android.content.Context
import cz.dorvezo.ali.sm.ServiceResolver
import cz.dorvezo.commons.Disposable
import cz.dorvezo.libsoftphone.Instance
import cz.dorvezo.lifecycle.ResetService
import cz.dorvezo.startup.ApplicationServices
import java.util.Collections
import java.util.WeakHashMap

open class ResetServiceImpl : ApplicationServices.ServiceImpl(), ResetService, Termination.Callback {
    private var isRunning = false
    /**
     * Both listener sets hold their Runnables weakly, so a listener with no other strong reference
     * can drop out, and adding the same Runnable twice keeps one entry.
     */
    private val mOnResetListeners = Collections.newSetFromMap(WeakHashMap<Runnable, Boolean>())
    private val mOnBeforeResetListeners = Collections.newSetFromMap(WeakHashMap<Runnable, Boolean>())

    override fun onRuntimeServicesStarted(resolver: ServiceResolver<ApplicationServices.Service>) {
        super.onRuntimeServicesStarted(resolver)
        isRunning = true
    }

    override fun onServiceStopped() {
        isRunning = false
    }

    override fun onStartTermination() {
        // filterNotNull copies the set into a new list, so a listener that disposes itself while
        // running does not change the set being iterated.
        for (listener in mOnBeforeResetListeners.filterNotNull()) {
            listener.run()
        }
    }

    override fun onCompleteTermination() {
        for (listener in mOnResetListeners.filterNotNull()) {
            listener.run()
        }
        // Both sets are emptied only after the reset listeners have run, so listeners must
        // register again to hear of any later termination.
        mOnBeforeResetListeners.clear()
        mOnResetListeners.clear()
        isRunning = false
    }

    override fun requestReset() {
    }

    override fun showResetAppDialog(context: Context) {
    }

    override fun doResetIfNeeded(context: Context): Boolean {
        return false
    }

    override fun resetIfRequested() {
    }


    override fun terminate(intent: ResetService.TerminationIntent) {
        toTermination(intent).execute()
    }

    override fun isResetting(): Boolean {
        return Instance.isInitialized() && Instance.State.isTerminating()
    }

    override fun isRunning(): Boolean {
        return isRunning
    }

    override fun isSdkRunning(): Boolean {
        return isRunning()
    }

    override fun addOnTerminateListener(listener: Runnable): Disposable {
        mOnResetListeners.add(listener)
        return Disposable.fromRunnable { mOnResetListeners.remove(listener) }
    }

    override fun addOnBeforeTerminateListener(listener: Runnable): Disposable {
        mOnBeforeResetListeners.add(listener)
        return Disposable.fromRunnable { mOnBeforeResetListeners.remove(listener) }
    }

    private fun toTermination(intent: ResetService.TerminationIntent): Termination {
        return when (intent) {
            is ResetService.TerminationIntent.Exit -> Termination.Exit(this)
            is ResetService.TerminationIntent.Restart -> Termination.Restart(intent, applicationContext, this)
        }
    }
}
