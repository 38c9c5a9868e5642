package cz.dorvezo.ali;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class AndroidUtil {
    /**
     * Runs everything posted to it on the main thread, whichever thread posts.
     */
    public static final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Set by the application class when the process starts.
     */
    public static Context applicationContext;

    private AndroidUtil() {
    }
}
