/*
 * Sealed termination task with two outcomes, exiting the process or restarting it, that reports
 * progress through a Callback. execute notifies the start, then either runs the base TerminateTask
 * when the SDK is running or goes straight to onTerminated. onTerminated notifies completion
 * before calling the subclass's terminate.
 */
package cz.dorvezo.softphone.lifecycle

import android.content.Context
import com.jakewharton.processphoenix.ProcessPhoenix
import cz.dorvezo.app.Activity
import cz.dorvezo.libsoftphone.internal.service.ElevationStateManager
import cz.dorvezo.libsoftphone.support.TerminateTask
import cz.dorvezo.lifecycle.ResetService
import kotlin.system.exitProcess

sealed class Termination(private val callback: Callback) : TerminateTask() {
    override fun execute() {
        callback.onStartTermination()
        if (callback.isSdkRunning()) {
            super.execute()
        } else {
            onTerminated()
        }
    }

    /**
     * Cancellation is ignored while the SDK is not running; otherwise the base task is cancelled
     * before the callback hears of it.
     */
    override fun cancel() {
        if (callback.isSdkRunning()) {
            super.cancel()
            callback.onCancelTermination()
        }
    }

    override fun onTerminated() {
        callback.onCompleteTermination()
        terminate()
    }

    abstract fun terminate()

    class Exit(callback: Callback) : Termination(callback) {
        override fun terminate() {
            // Activities are finished first, and the process exits with status 0 only once the
            // elevation manager reports the degraded state.
            Activity.finishAllAndRemoveTask {
                ElevationStateManager.getInstance().runWhenDegraded {
                    exitProcess(0)
                }
            }
        }
    }

    class Restart(private val intent: ResetService.TerminationIntent.Restart, private val applicationContext: Context, callback: Callback) : Termination(callback) {
        override fun terminate() {
            if (intent.customLauncher != null) {
                ProcessPhoenix.triggerRebirth(applicationContext, intent.customLauncher)
            } else {
                ProcessPhoenix.triggerRebirth(applicationContext)
            }
        }
    }

    interface Callback {
        fun onStartTermination() {
            // noop
        }

        fun onCancelTermination() {
            // noop
        }

        fun onCompleteTermination() {
            // noop
        }

        fun isSdkRunning(): Boolean
    }
}
