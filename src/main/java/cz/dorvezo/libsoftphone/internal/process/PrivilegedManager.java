/*
 * Singleton that binds PhoneCallService once for each ElevatedContext. Once the binding connects,
 * it starts the service in the foreground and reports success or failure to that context. stop
 * unbinds through the stored connection, and notifyRestarted passes a service restart on to the
 * registered listeners.
 */
package cz.dorvezo.libsoftphone.internal.process;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.commons.ref.Lazy;
import cz.dorvezo.libsoftphone.internal.service.ElevatedContext;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

/**
 * Elevates the process by binding PhoneCallService and starting it in the foreground. Used on the
 * main thread.
 */
public class PrivilegedManager {
    /**
     * Created on the first getInstance() call; all callers share it.
     */
    private static final Lazy<PrivilegedManager> sInstance = Lazy.of(PrivilegedManager::new);

    /**
     * Copy-on-write, so notifyRestarted can iterate while listeners register.
     */
    private final List<PrivilegeServiceListener> mListeners = new CopyOnWriteArrayList<>();
    /**
     * Unsynchronized; it holds only contexts whose bind succeeded, so stop on any other context
     * skips the unbind.
     */
    private final Map<ElevatedContext, ServiceConnection> mConnections = new HashMap<>();

    public static PrivilegedManager getInstance() {
        return sInstance.get();
    }

    public void registerServiceListener(PrivilegeServiceListener listener) {
        mListeners.add(listener);
    }

    /**
     * Binds the service for a new context, which hears on the main thread whether the foreground
     * start succeeded.
     *
     * @return gives the context, or null when the service could not be bound
     */
    public Supplier<ElevatedContext> start(Supplier<ElevatedContext> factory) {
        final Context context = AndroidUtil.applicationContext;
        final Intent intent = new Intent(context, PhoneCallService.class);
        // The factory runs before binding, so a context is created even when bindService fails and
        // null is returned.
        final ElevatedContext elevatedContext = factory.get();
        final ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                try {
                    // If either call throws one of the caught types, the context gets onFailure
                    // with PhoneCall missing and never gets onSuccess.
                    context.startForegroundService(intent);
                    ((PhoneCallService.LocalBinder) binder).getService().enterForeground();
                } catch (IllegalStateException | SecurityException e) {
                    // ForegroundServiceStartNotAllowedException is an IllegalStateException.
                    elevatedContext.onFailure(EnumSet.of(Privilege.PhoneCall), e);
                    return;
                }
                elevatedContext.onSuccess();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        // For example, a component declared unbindable makes bindService return false; the caller
        // then gets a supplier of null, and no connection is stored.
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            return () -> null;
        }
        mConnections.put(elevatedContext, connection);
        return () -> elevatedContext;
    }

    public void stop(ElevatedContext elevatedContext) {
        final Context context = AndroidUtil.applicationContext;
        // The connection is removed first, so a second stop for the same context skips the unbind,
        // yet stopService is still sent.
        final ServiceConnection connection = mConnections.remove(elevatedContext);
        if (connection != null) {
            context.unbindService(connection);
        }
        context.stopService(new Intent(context, PhoneCallService.class));
    }

    void notifyRestarted(Privilege privilege) {
        for (PrivilegeServiceListener listener : mListeners) {
            // Only listeners whose target set contains the privilege hear the restart.
            if (listener.getTargetPrivileges().contains(privilege)) {
                listener.onRestarted(privilege);
            }
        }
    }
}
