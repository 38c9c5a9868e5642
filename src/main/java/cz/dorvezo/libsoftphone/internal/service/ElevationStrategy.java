package cz.dorvezo.libsoftphone.internal.service;

/**
 * How the process behaves when its elevation service is restarted.
 */
public interface ElevationStrategy {
    /**
     * Degrades again after the grace period.
     */
    class Default implements ElevationStrategy {
    }

    /**
     * Stays elevated; implemented by the SDK's caller.
     */
    interface Sticky extends ElevationStrategy {
        /**
         * Called when a restarted service brings the process back to elevated.
         */
        void notifyElevationRestored();
    }
}
