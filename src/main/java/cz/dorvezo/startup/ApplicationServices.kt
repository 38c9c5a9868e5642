/*
 * Registry keyed by service type. It sets each service's context on register, calls
 * onRuntimeServicesStarted on every service in registration order at start, and calls
 * onServiceStopped on each when Instance.terminate runs its listeners.
 */
package cz.dorvezo.startup

import android.content.Context
import cz.dorvezo.ali.sm.ServiceResolver
import cz.dorvezo.libsoftphone.Instance

/**
 * The app's services by type: started when the SDK runs, stopped when its runtime ends.
 */
class ApplicationServices(private val context: Context) : ServiceResolver<ApplicationServices.Service> {
    interface Service

    abstract class ServiceImpl : Service {
        lateinit var applicationContext: Context
            internal set

        open fun onRuntimeServicesStarted(resolver: ServiceResolver<Service>) {
        }

        open fun onServiceStopped() {
        }
    }

    private val services = LinkedHashMap<Class<out Service>, ServiceImpl>()

    fun register(type: Class<out Service>, service: ServiceImpl) {
        service.applicationContext = context
        services[type] = service
    }

    /**
     * Class.cast passes null through, so an unregistered type yields null.
     */
    override fun <S : Service> get(type: Class<S>): S = type.cast(services[type])

    fun start() {
        services.values.forEach { it.onRuntimeServicesStarted(this) }
        // Instance.terminate runs its listeners and then clears them, so stop runs once for each
        // start since the last termination.
        Instance.addOnTerminatedListener(::stop)
    }

    private fun stop() {
        services.values.forEach { it.onServiceStopped() }
    }
}
