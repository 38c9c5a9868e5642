package cz.dorvezo.libsoftphone.internal.service;

import cz.dorvezo.libsoftphone.internal.process.Privilege;

import java.util.EnumSet;

/**
 * One elevation: PrivilegedManager reports its outcome here, and stops it again.
 */
public class ElevatedContext {
    /**
     * Every outcome goes to this listener unchanged.
     */
    private final ElevationStateChanged mListener;

    public ElevatedContext(ElevationStateChanged listener) {
        mListener = listener;
    }

    public void onSuccess() {
        mListener.onSuccess();
    }

    /**
     * missing holds the privileges that could not be taken.
     */
    public void onFailure(EnumSet<Privilege> missing, Throwable error) {
        mListener.onFailure(missing, error);
    }
}
