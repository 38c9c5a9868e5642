/*
 * Privileges that PrivilegeServiceListener targets; PhoneCallService holds PhoneCall.
 */
package cz.dorvezo.libsoftphone.internal.process;

public enum Privilege {
    PhoneCall,
}
