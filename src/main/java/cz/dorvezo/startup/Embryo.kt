package cz.dorvezo.startup

import android.app.Application
import cz.dorvezo.ali.AndroidUtil
import cz.dorvezo.lifecycle.ResetService
import cz.dorvezo.softphone.lifecycle.ResetServiceImpl

/**
 * The app's Application: sets up what the other parts read and registers the app's services.
 */
class Embryo : Application() {
    val services = ApplicationServices(this)

    override fun onCreate() {
        super.onCreate()
        // Set first, since every later part reads it.
        AndroidUtil.applicationContext = this
        sStartupHandler = StartupLifecycle(services)
        // Only registered here; the service gets its callbacks on the first upgrade.
        services.register(ResetService::class.java, ResetServiceImpl())
    }

    companion object {
        private lateinit var sStartupHandler: StartupLifecycle

        @JvmStatic
        fun getStartupHandler(): StartupLifecycle = sStartupHandler
    }
}
