package cz.dorvezo

import android.content.Intent
import androidx.startup.InitializationProvider
import cz.dorvezo.app.Activity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

/**
 * Starts the app in Robolectric, its host here, and does Android's part after an update; not a
 * test: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        ShadowLog.stream = System.out
        val app = RuntimeEnvironment.getApplication()
        // Runs the androidx startup initializers as a real launch would.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "${app.packageName}.androidx-startup")
        // Bound before anything elevates, so the bind reaches a service.
        bindPhoneCallService()
        Robolectric.buildActivity(Activity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup()
        // The broadcast an app gets after it has been updated.
        app.sendBroadcast(Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.packageName))
        // Runs what the receiver posted to the main thread.
        idle()
    }
}
