/*
 * Reaches the UrlDownloadQueueSettings singleton in the common library through reflection and
 * calls its setCertificatePinningDisabled(boolean). The setter first looks up the instance, then
 * the method on that instance's class; each lookup prints its stack trace and returns null on any
 * failure, and the caller turns a null into an IllegalStateException.
 */
package fi.selbenix.maggio.library;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class UrlDownloadQueueSettingsPrivateApi {
    public static final UrlDownloadQueueSettingsPrivateApi INSTANCE = new UrlDownloadQueueSettingsPrivateApi();

    private UrlDownloadQueueSettingsPrivateApi() {
    }

    @Nullable
    public Method getSetCertificatePinningDisabledMethod(@NonNull Object settingsInstance) {
        try {
            // getDeclaredMethod searches only the instance's exact runtime class, so a method
            // inherited from a superclass is not found and null is returned.
            var method = settingsInstance.getClass().getDeclaredMethod("setCertificatePinningDisabled", boolean.class);
            method.setAccessible(true);
            return method;
        } catch (Exception exception) {
            exception.printStackTrace();
            return null;
        }
    }

    @Nullable
    public Object getUrlDownloadQueueSettingsInstance() {
        try {
            Class<?> kotlinClass = Class.forName("fi.selbenix.common.urldownload.UrlDownloadQueueSettings");
            Field instanceField = kotlinClass.getField("INSTANCE");
            // Only an INSTANCE field that is an enum constant is accepted; any other field makes
            // the lookup throw, and the catch turns that into a null result.
            if (!instanceField.isEnumConstant()) {
                throw new IllegalStateException("INSTANCE is not enum constant");
            }
            instanceField.setAccessible(true);
            return instanceField.get(kotlinClass);
        } catch (Exception exception) {
            exception.printStackTrace();
            return null;
        }
    }

    public void setCertificatePinningDisabled(boolean disabled) throws IllegalAccessException, InvocationTargetException {
        var instance = getUrlDownloadQueueSettingsInstance();
        if (instance == null) {
            throw new IllegalStateException("UrlDownloadQueueSettings instance not found");
        }
        var method = getSetCertificatePinningDisabledMethod(instance);
        if (method == null) {
            throw new IllegalStateException("setCertificatePinningDisabled method not found");
        }
        // An exception thrown by the setter arrives wrapped in InvocationTargetException, which is
        // passed on to the caller as declared.
        method.invoke(instance, disabled);
    }
}
