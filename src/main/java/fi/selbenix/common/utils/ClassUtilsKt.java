/*
 * Returns true when the provider's class and its member classes resolve, and false when a
 * NoClassDefFoundError is raised.
 */
package fi.selbenix.common.utils;

import kotlin.jvm.functions.Function0;

public final class ClassUtilsKt {
    public static final boolean classExists(Function0 classProvider) {
        try {
            ((Class) classProvider.invoke()).getClasses();
            return true;
        } catch (NoClassDefFoundError e) {
            return false;
        }
    }
}
