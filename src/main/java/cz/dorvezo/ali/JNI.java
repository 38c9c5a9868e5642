package cz.dorvezo.ali;

import java.lang.annotation.Documented;

/**
 * Marks a method that the native core calls or implements.
 */
@Documented
public @interface JNI {
}
