/*
 * Service that PrivilegedManager binds and then elevates. Each bind returns a LocalBinder, through
 * which the caller in the same process reaches this instance and calls enterForeground after
 * startForegroundService. A restart by Android is passed on to PrivilegedManager's listeners.
 */
package cz.dorvezo.libsoftphone.internal.process;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.IBinder;

/**
 * Foreground service of the phoneCall type that holds the process elevated while it is bound.
 */
public class PhoneCallService extends Service {
    private static final String CHANNEL_ID = "elevation";

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Android restarts a sticky service with a null intent.
        if (intent == null) {
            PrivilegedManager.getInstance().notifyRestarted(Privilege.PhoneCall);
        }
        // START_STICKY makes Android restart the service with a null intent, which is the case
        // handled above.
        return START_STICKY;
    }

    void enterForeground() {
        // The channel must exist before startForeground posts a notification on it; creating it
        // again with the same ID is allowed.
        getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel(CHANNEL_ID, "Calls", NotificationManager.IMPORTANCE_LOW));
        Notification notification = new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.sym_action_call)
                .build();
        startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL);
    }

    class LocalBinder extends Binder {
        PhoneCallService getService() {
            return PhoneCallService.this;
        }
    }
}
