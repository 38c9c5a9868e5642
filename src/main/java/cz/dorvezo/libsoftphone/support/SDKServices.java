package cz.dorvezo.libsoftphone.support;

import cz.dorvezo.libsoftphone.internal.service.registration.RegistrationService;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The SDK's services by type, created when the SDK's Instance is initialized.
 */
public final class SDKServices {
    private static final Map<Class<?>, Object> sServices = new ConcurrentHashMap<>();

    private SDKServices() {
    }

    public static <T> T get(Class<T> type) {
        // Null for a type never created; the cast throws if the stored object has another type.
        return type.cast(sServices.get(type));
    }

    public static void create() {
        // Calling it again replaces the earlier instance.
        sServices.put(RegistrationService.class, new RegistrationService());
    }
}
