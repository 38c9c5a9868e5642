/*
 * Checks ElevationStateManager against the real PrivilegedManager singleton and a PhoneCallService
 * that bindPhoneCallService makes bindable. idle() runs the main looper, so bind callbacks and
 * delayed steps happen at chosen times. The tests cover elevation and grace-period degradation,
 * start conditions, failed starts, stop-then-start ordering and service restarts.
 */
package cz.dorvezo.libsoftphone.internal.service

import android.app.ActivityManager
import android.app.ActivityManager.RunningAppProcessInfo
import android.content.ComponentName
import android.os.PowerManager
import android.os.Process
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import cz.dorvezo.ali.AndroidUtil
import cz.dorvezo.bindPhoneCallService
import cz.dorvezo.idle
import cz.dorvezo.libsoftphone.internal.process.PhoneCallService
import cz.dorvezo.libsoftphone.internal.process.PrivilegedManager
import cz.dorvezo.libsoftphone.internal.service.ElevationStateManager.State
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ElevationStateManagerTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Separate managers share the PrivilegedManager singleton and default to the process
     * lifecycle; a test can pass its own owner to control when resume happens.
     */
    private fun newManager(owner: LifecycleOwner = ProcessLifecycleOwner.get()) =
        ElevationStateManager(AndroidUtil.handler, PrivilegedManager.getInstance(), owner)

    /**
     * Lists only this pid, with the given importance; the tests below show that canStart depends
     * on it.
     */
    private fun setImportance(importance: Int) {
        val info = RunningAppProcessInfo().also { it.pid = Process.myPid(); it.importance = importance }
        shadowOf(app.getSystemService(ActivityManager::class.java)).setProcesses(listOf(info))
    }

    @Test
    fun elevatesIntoForegroundServiceAndDegradesAfterGrace() {
        val service = bindPhoneCallService()
        val manager = ElevationStateManager.getInstance()
        var elevated = false
        var degraded = false
        manager.allowFor(Duration.ofSeconds(10))
        manager.runWhenElevated { elevated = true }

        assertTrue(manager.start("x"))
        // Before idle() the bind callback has not run, so the state is Elevating; after idle() it
        // is Elevated, with a foreground notification posted.
        assertEquals(State.Elevating, manager.state)
        idle()
        assertEquals(State.Elevated, manager.state)
        assertTrue(elevated)
        assertNotNull(shadowOf(service).lastForegroundNotification)

        // Stopping and then starting again 1000 ms later keeps it Elevated through another 2000
        // ms.
        manager.stop()
        idle(1000)
        manager.start("y")
        idle(2000)
        assertEquals(State.Elevated, manager.state)

        // A stop with no new start lets it reach Degraded within 2000 ms, and the degraded
        // callback registered after the stop runs.
        manager.stop()
        manager.runWhenDegraded { degraded = true }
        idle(2000)
        assertEquals(State.Degraded, manager.state)
        assertTrue(degraded)
        // Expects a single unbind across both starts, and PhoneCallService stopped.
        assertEquals(1, shadowOf(app).unboundServiceConnections.size)
        assertEquals(ComponentName(app, PhoneCallService::class.java), shadowOf(app).nextStoppedService.component)
    }

    @Test
    fun canStartWhenAllowedOptimizationIgnoredOrInForeground() {
        val manager = newManager()
        val powerManager = shadowOf(app.getSystemService(PowerManager::class.java))
        setImportance(RunningAppProcessInfo.IMPORTANCE_CACHED)
        // A window ending at epoch zero is already over, so with cached importance and
        // optimization not ignored, canStart is false.
        manager.allowUntilUTC(0)
        assertFalse(manager.canStart())

        // Each condition alone then makes canStart true: an open window, ignored battery
        // optimization, or foreground importance.
        manager.allowFor(Duration.ofSeconds(10))
        assertTrue(manager.canStart())
        manager.allowFor(Duration.ZERO)
        powerManager.setIgnoringBatteryOptimizations(app.packageName, true)
        assertTrue(manager.canStart())
        powerManager.setIgnoringBatteryOptimizations(app.packageName, false)
        setImportance(RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
        assertTrue(manager.canStart())
    }

    @Test
    fun failedStartStaysDegradedAndIsRetriedOnResume() {
        val service = bindPhoneCallService()
        // This registry starts below RESUMED, so moving it to RESUMED below is the resume that
        // retries the start.
        val owner = object : LifecycleOwner {
            override val lifecycle = LifecycleRegistry(this)
        }
        val manager = newManager(owner)
        setImportance(RunningAppProcessInfo.IMPORTANCE_CACHED)
        // Cached importance and no allowance refuse the start: start returns false and the state
        // stays Degraded.
        assertFalse(manager.start("not allowed"))
        assertEquals(State.Degraded, manager.state)
        manager.allowFor(Duration.ofSeconds(10))
        owner.lifecycle.currentState = Lifecycle.State.RESUMED
        idle()
        assertEquals(State.Elevated, manager.state)

        val refused = newManager()
        refused.allowFor(Duration.ofSeconds(10))
        // Binding still succeeds, so start returns true, but startForeground throws and
        // PrivilegedManager's onFailure leaves the manager Degraded.
        shadowOf(service).setThrowInStartForeground(SecurityException("refused"))
        assertTrue(refused.start("refused"))
        idle()
        assertEquals(State.Degraded, refused.state)
        // With binding refused, PrivilegedManager yields no context, so start returns false.
        shadowOf(app).declareComponentUnbindable(ComponentName(app, PhoneCallService::class.java))
        assertFalse(refused.start("unbindable"))
        assertEquals(State.Degraded, refused.state)
    }

    @Test
    fun latestRequestWinsOverStopDuringElevation() {
        val service = bindPhoneCallService()
        val manager = newManager()
        manager.allowFor(Duration.ofSeconds(10))
        // Start, stop and start again before any idle: the last request wins and the manager ends
        // Elevated.
        manager.start("a")
        manager.stop()
        manager.start("b")
        idle(2000)
        assertEquals(State.Elevated, manager.state)

        val failed = newManager()
        failed.allowFor(Duration.ofSeconds(10))
        shadowOf(service).setThrowInStartForeground(SecurityException("refused"))
        // A refused start that is then stopped ends Degraded; a fresh bindPhoneCallService
        // replaces the throwing service, so the next start elevates.
        failed.start("refused")
        failed.stop()
        idle()
        assertEquals(State.Degraded, failed.state)
        bindPhoneCallService()
        failed.start("c")
        idle(2000)
        assertEquals(State.Elevated, failed.state)
    }

    @Test
    fun restartedServiceElevatesAgainAndOnlyStickyStrategyStays() {
        val service = bindPhoneCallService()
        var restored = false
        val default = newManager()
        val sticky = newManager()
        sticky.strategy = ElevationStrategy.Sticky { restored = true }
        default.allowFor(Duration.ofSeconds(10))
        sticky.allowFor(Duration.ofSeconds(10))

        // Android restarts a sticky service with a null intent.
        service.onStartCommand(null, 0, 2)
        // The restart reaches PrivilegedManager through PhoneCallService, and both managers
        // elevate without calling start; the sticky one also calls notifyElevationRestored.
        idle()
        assertEquals(State.Elevated, default.state)
        assertEquals(State.Elevated, sticky.state)
        assertTrue(restored)
        // After 2000 ms only the Default strategy has degraded again.
        idle(2000)
        assertEquals(State.Degraded, default.state)
        assertEquals(State.Elevated, sticky.state)
    }
}
