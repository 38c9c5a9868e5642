package cz.dorvezo.libsoftphone.internal.service.registration;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.JNI;
import cz.dorvezo.ali.Log;

public class RegistrationService {
    private static final Log LOG = new Log(RegistrationService.class);

    /**
     * Posts a reregistration of the accounts to the native core.
     */
    public void scheduleReregistration() {
        // Runs on the main thread whichever thread schedules; each call posts one more
        // reregistration.
        AndroidUtil.handler.post(() -> {
            LOG.info("Reregistering accounts");
            try {
                reregister();
            } catch (UnsatisfiedLinkError e) {
                // bindings lost -> c++ object is freed -> jni-exit
            }
        });
    }

    @JNI
    private native void reregister();
}
