package cz.dorvezo

import android.content.ComponentName
import android.os.Looper
import cz.dorvezo.libsoftphone.internal.process.PhoneCallService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Android's part that Robolectric leaves out: creates the service that a bindService reaches.
 */
fun bindPhoneCallService(): PhoneCallService {
    val app = RuntimeEnvironment.getApplication()
    // Only created, with no onStartCommand, so no restart is reported.
    val service = Robolectric.buildService(PhoneCallService::class.java).create().get()
    // Every bindService for this component now gets this binder; calling again swaps in a fresh
    // service.
    shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, PhoneCallService::class.java), service.onBind(null))
    return service
}

/**
 * Runs the main looper's tasks that are due within the given time.
 */
fun idle(millis: Long = 0) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
}
