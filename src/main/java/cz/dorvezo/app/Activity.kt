package cz.dorvezo.app

import android.os.Bundle
import java.util.Collections
import java.util.WeakHashMap

/**
 * The app's base activity; keeps track of its live instances.
 */
open class Activity : android.app.Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        sLive.add(this)
    }

    override fun onDestroy() {
        sLive.remove(this)
        super.onDestroy()
    }

    companion object {
        /**
         * Weak keys, so this set never keeps an activity alive, even one that skips onDestroy.
         */
        private val sLive = Collections.newSetFromMap(WeakHashMap<Activity, Boolean>())

        /**
         * Finishes every live activity and removes its task, then runs the callback.
         */
        @JvmStatic
        fun finishAllAndRemoveTask(callback: Runnable) {
            // Loops over a copy, so the set may change while activities finish.
            for (activity in sLive.filterNotNull()) {
                activity.finishAndRemoveTask()
            }
            callback.run()
        }
    }
}
