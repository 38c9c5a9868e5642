/*
 * Robolectric tests drive ResetService.terminate through its Exit and Restart paths, and drive
 * Termination directly. They check listener calls, the resetting and running flags, SDK
 * initialization, activity finishing and the intent handed to PhoenixActivity. Tests that need a
 * live SDK raise it to Ready with startSdk before terminating, and idle() runs posted work so the
 * finished state can be asserted. Each test takes the application and its ResetService once per
 * test instance.
 */
package cz.dorvezo.softphone.lifecycle

import android.content.ComponentName
import android.content.Intent
import com.jakewharton.processphoenix.PhoenixActivity
import cz.dorvezo.app.Activity
import cz.dorvezo.bindPhoneCallService
import cz.dorvezo.idle
import cz.dorvezo.libsoftphone.Instance
import cz.dorvezo.libsoftphone.internal.service.ElevationStateManager
import cz.dorvezo.lifecycle.ResetService
import cz.dorvezo.lifecycle.ResetService.TerminationIntent
import cz.dorvezo.startup.Embryo
import cz.dorvezo.startup.StartupLifecycle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class TerminationTest {
    /**
     * The cast requires the Robolectric application to be an Embryo; any other application class
     * throws ClassCastException when the test is created.
     */
    private val app = RuntimeEnvironment.getApplication() as Embryo
    private val resetService = app.services.get(ResetService::class.java)

    private fun startSdk() {
        // Raises the startup lifecycle to Ready, passing this test class as the requesting
        // component, so that later terminations find a running SDK.
        Embryo.getStartupHandler().tryLifecycleUpgrade(StartupLifecycle.State.Ready, ComponentName(app, javaClass))
    }

    private fun restartedWith(): Intent {
        // Each call consumes one started activity from the shadow queue, so two restarts need two
        // calls.
        val phoenix = shadowOf(app).nextStartedActivity
        assertEquals(PhoenixActivity::class.java.name, phoenix.component!!.className)
        // single() fails unless exactly one restart intent was packed into the Phoenix extras.
        return phoenix.getParcelableArrayListExtra("phoenix_restart_intents", Intent::class.java)!!.single()
    }

    @Test
    fun exitShutsSdkDownFinishesActivitiesAndWaitsForDegradation() {
        bindPhoneCallService()
        startSdk()
        val elevation = ElevationStateManager.getInstance()
        // Elevation is allowed for ten seconds and started, so an elevated state is present while
        // the SDK shuts down.
        elevation.allowFor(Duration.ofSeconds(10))
        elevation.start("call")
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        idle()
        var before = 0
        var after = 0
        val beforeListener = Runnable { before++ }
        val afterListener = Runnable { after++ }
        resetService.addOnBeforeTerminateListener(beforeListener)
        resetService.addOnTerminateListener(afterListener)

        // The before-listener runs inside terminate itself, while the terminate-listener runs only
        // after idle(), so isResetting stays true in between.
        resetService.terminate(TerminationIntent.Exit)
        assertEquals(1, before)
        assertTrue(resetService.isResetting())
        idle()
        assertEquals(1, after)
        assertFalse(resetService.isResetting())
        assertFalse(resetService.isRunning())
        assertFalse(Instance.isInitialized())
        assertTrue(activity.isFinishing)
        // The exit waits for the teardown that stop() planned.
        assertEquals(ElevationStateManager.State.Elevated, elevation.state)

        // Both listener sets were cleared.
        resetService.terminate(TerminationIntent.Restart())
        // Neither count moves past 1, showing that no listener from the first termination fired
        // again.
        assertEquals(listOf(1, 1), listOf(before, after))
    }

    @Test
    fun restartStartsPhoenixWithDefaultOrCustomLauncher() {
        startSdk()
        resetService.terminate(TerminationIntent.Restart())
        idle()
        // A Restart without an intent falls back to the package's launch intent, compared here by
        // component.
        assertEquals(app.packageManager.getLaunchIntentForPackage(app.packageName)!!.component, restartedWith().component)

        val custom = Intent("custom").setPackage(app.packageName)
        // No idle() is needed here, so the Phoenix start is already queued when terminate returns.
        resetService.terminate(TerminationIntent.Restart(custom))
        assertEquals("custom", restartedWith().action)
    }

    @Test
    fun terminationWithoutSdkCompletesAtOnceAndSkipsDisposedListeners() {
        var called = 0
        val kept = Runnable { called++ }
        val disposed = Runnable { called += 10 }
        resetService.addOnTerminateListener(kept)
        resetService.addOnTerminateListener(disposed).dispose()

        // No SDK was started, so terminate completes synchronously: called is 1 rather than 11
        // because the disposed listener (+10) is skipped.
        resetService.terminate(TerminationIntent.Restart())
        assertEquals(1, called)
        assertFalse(resetService.isResetting())
    }

    @Test
    fun cancelWhileSdkTerminatesCompletesNothing() {
        var cancelled = false
        var completed = false
        val termination = Termination.Exit(object : Termination.Callback {
            override fun onCancelTermination() {
                cancelled = true
            }

            override fun onCompleteTermination() {
                completed = true
            }

            // Reporting the SDK as running makes execute begin SDK termination, so isTerminating
            // is true before cancel.
            override fun isSdkRunning() = true
        })
        termination.execute()
        assertTrue(Instance.State.isTerminating())
        // Cancelling before idle() means only onCancelTermination fires and the terminating flag
        // is cleared.
        termination.cancel()
        idle()
        assertTrue(cancelled)
        assertFalse(completed)
        assertFalse(Instance.State.isTerminating())
    }
}
