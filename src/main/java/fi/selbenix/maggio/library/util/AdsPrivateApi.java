/*
 * Calls two non-public AdManager methods through reflection: one returns the MRAID file, the other
 * asks for a user token through a listener. Each call looks the method up again and marks it
 * accessible before invoking it. Failures are printed and swallowed.
 */
package fi.selbenix.maggio.library.util;

import fi.selbenix.ads.AdManager;
import fi.selbenix.ads.interfaces.IAnalyticsUserTokenDownloader;

import java.io.File;
import java.lang.reflect.Method;

// Reaches AdManager methods that are not public through reflection.
public class AdsPrivateApi {
    public static Method getGetMraidFileMethod() throws Exception {
        return AdManager.class.getDeclaredMethod("getMraidFile", new Class[0]);
    }

    public static Method getGetUserTokenMethod() throws Exception {
        return AdManager.class.getDeclaredMethod("getUserToken", IAnalyticsUserTokenDownloader.TokenListener.class);
    }

    /**
     * Returns null for a null manager and for any failure in lookup, access or invocation, so null
     * does not say which of these happened.
     */
    public static File getMraidFile(AdManager adManager) {
        if (adManager == null) {
            return null;
        }
        try {
            Method getMraidFileMethod = getGetMraidFileMethod();
            getMraidFileMethod.setAccessible(true);
            return (File) getMraidFileMethod.invoke(adManager, new Object[0]);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Nothing is returned here; the token reaches the caller only through the listener. If
     * reflection fails, only a stack trace is printed and the listener may never be called.
     */
    public static void getUserToken(AdManager adManager, IAnalyticsUserTokenDownloader.TokenListener tokenListener) {
        try {
            Method getUserTokenMethod = getGetUserTokenMethod();
            getUserTokenMethod.setAccessible(true);
            getUserTokenMethod.invoke(adManager, tokenListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
