/*
 * PrivilegedManager reaches it through ElevatedContext: onSuccess after the foreground start, and
 * onFailure naming the missing privileges.
 */
package cz.dorvezo.libsoftphone.internal.service;

import cz.dorvezo.libsoftphone.internal.process.Privilege;

import java.util.EnumSet;

/**
 * Outcome of one elevation request.
 */
public interface ElevationStateChanged {
    void onSuccess();

    void onFailure(EnumSet<Privilege> missing, Throwable error);
}
