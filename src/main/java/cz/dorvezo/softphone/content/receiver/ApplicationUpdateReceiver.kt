/*
 * Reacts to the app's own package being replaced by restarting the startup lifecycle under a
 * temporary elevation window and then asking the registration service to re-register. onReceive
 * filters the broadcast to ACTION_MY_PACKAGE_REPLACED and hands off to refreshRegistration, which
 * registers its work on ElevationStateManager before starting it.
 */
package cz.dorvezo.softphone.content.receiver

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import cz.dorvezo.ali.Log
import cz.dorvezo.libsoftphone.internal.service.ElevationStateManager
import cz.dorvezo.libsoftphone.internal.service.registration.RegistrationService
import cz.dorvezo.libsoftphone.support.SDKServices
import cz.dorvezo.startup.Embryo
import cz.dorvezo.startup.StartupLifecycle
import java.time.Duration

/**
 * A receiver triggered upon application update to refresh registration.
 */
class ApplicationUpdateReceiver : BroadcastReceiver() {
    private val LOG = Log(ApplicationUpdateReceiver::class.java)

    override fun onReceive(context: Context, intent: Intent) {
        LOG.info("Received intent : %s", intent)
        when (intent.action) {
            Intent.ACTION_MY_PACKAGE_REPLACED -> {
                LOG.info("Application was updated trying refresh registration.")
                refreshRegistration(context)
            }
        }
    }

    private fun refreshRegistration(context: Context) {
        val elevationStateManager = ElevationStateManager.getInstance()
        // Elevation is allowed for a ten-second window, and the work below is registered before
        // start is called.
        elevationStateManager.allowFor(Duration.ofSeconds(10))
        elevationStateManager.runWhenElevated {
            try {
                Embryo.getStartupHandler().tryLifecycleUpgrade(StartupLifecycle.State.Ready, ComponentName(context, elevationStateManager.javaClass))
            } catch (e: Throwable) {
                LOG.error("Failed to refresh registration", e)
                // A failed lifecycle upgrade ends the block here, so reregistration is only
                // scheduled after the upgrade returns normally.
                return@runWhenElevated
            }
            SDKServices.get(RegistrationService::class.java).scheduleReregistration()
        }
        elevationStateManager.start("receiver-application-update")
    }
}
