/*
 * Sends the package-replaced broadcast to the app and checks what its receiver brings up:
 * elevation, startup at Ready, an initialized SDK, a running ResetService and account
 * reregistration. It also checks that another action, or a terminating SDK, leaves these undone.
 */
package cz.dorvezo.softphone.content.receiver

import android.content.ComponentName
import android.content.Intent
import cz.dorvezo.bindPhoneCallService
import cz.dorvezo.idle
import cz.dorvezo.libsoftphone.Instance
import cz.dorvezo.libsoftphone.internal.service.ElevationStateManager
import cz.dorvezo.lifecycle.ResetService
import cz.dorvezo.startup.Embryo
import cz.dorvezo.startup.StartupLifecycle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class ApplicationUpdateReceiverTest {
    private val app = RuntimeEnvironment.getApplication() as Embryo

    /**
     * Matches on a prefix of each message logged under the tag.
     */
    private fun logged(tag: String, message: String) = ShadowLog.getLogsForTag(tag).any { it.msg.startsWith(message) }

    @Test
    fun updateElevatesBringsStartupToReadyAndReregisters() {
        bindPhoneCallService()
        // The broadcast reaches the receiver, and idle() runs what it posts on the main thread,
        // including the reregistration.
        app.sendBroadcast(Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.packageName))
        idle()
        assertEquals(ElevationStateManager.State.Elevated, ElevationStateManager.getInstance().state)
        assertEquals(StartupLifecycle.State.Ready, Embryo.getStartupHandler().state)
        assertTrue(Instance.isInitialized())
        assertTrue(app.services.get(ResetService::class.java).isRunning())
        assertTrue(logged("RegistrationService", "Reregistering accounts"))
    }

    @Test
    fun otherActionChangesNothing() {
        // Calling onReceive directly with PACKAGE_REPLACED, rather than MY_PACKAGE_REPLACED,
        // leaves startup at Created and logs nothing for ElevationStateManager.
        ApplicationUpdateReceiver().onReceive(app, Intent(Intent.ACTION_PACKAGE_REPLACED))
        idle()
        assertEquals(StartupLifecycle.State.Created, Embryo.getStartupHandler().state)
        assertTrue(ShadowLog.getLogsForTag("ElevationStateManager").isEmpty())
    }

    @Test
    fun upgradeRunsOnlyBelowTargetAndNeverWhileTerminating() {
        val startup = Embryo.getStartupHandler()
        val requester = ComponentName(app, javaClass)
        startup.tryLifecycleUpgrade(StartupLifecycle.State.Ready, requester)
        Instance.terminate()
        // The state stays Ready after terminate, so this upgrade returns at state >= target before
        // Instance.initialize, and the SDK stays uninitialized.
        startup.tryLifecycleUpgrade(StartupLifecycle.State.Ready, requester)
        assertFalse(Instance.isInitialized())

        bindPhoneCallService()
        // While terminating, tryLifecycleUpgrade's check throws IllegalStateException, and the
        // receiver is expected to log the failure and skip reregistration. The flag is static, so
        // finally clears it for later tests.
        Instance.State.setTerminating(true)
        try {
            app.sendBroadcast(Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.packageName))
            idle()
        } finally {
            Instance.State.setTerminating(false)
        }
        assertTrue(logged("ApplicationUpdateReceiver", "Failed to refresh registration"))
        assertFalse(logged("RegistrationService", "Reregistering accounts"))
    }
}
