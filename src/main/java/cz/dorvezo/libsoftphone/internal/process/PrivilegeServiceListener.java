package cz.dorvezo.libsoftphone.internal.process;

import java.util.EnumSet;

public interface PrivilegeServiceListener {
    /**
     * Only restarts of privileges in this set reach the listener.
     */
    EnumSet<Privilege> getTargetPrivileges();

    /**
     * Android restarted the service that holds the privilege.
     */
    void onRestarted(Privilege privilege);
}
