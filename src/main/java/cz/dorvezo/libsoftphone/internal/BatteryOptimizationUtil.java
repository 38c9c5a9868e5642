/*
 * Asks PowerManager whether this package is exempt from battery optimization; it reads
 * AndroidUtil.applicationContext, so it must run after Embryo.onCreate has set it.
 */
package cz.dorvezo.libsoftphone.internal;

import android.content.Context;
import android.os.PowerManager;

import cz.dorvezo.ali.AndroidUtil;

public final class BatteryOptimizationUtil {
    private BatteryOptimizationUtil() {
    }

    public static boolean isIgnoring() {
        Context context = AndroidUtil.applicationContext;
        return context.getSystemService(PowerManager.class).isIgnoringBatteryOptimizations(context.getPackageName());
    }
}
