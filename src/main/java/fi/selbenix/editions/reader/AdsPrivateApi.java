/*
 * Static reflection helpers that call two no-argument methods, getNativeRequestQueue and
 * getAppdataNetworking, on a given AdManager instance. Each getter looks up the method AdManager
 * declares under that name. Each wrapper makes it accessible, invokes it on the instance and casts
 * the result. On any failure in the lookup, the invocation or the cast, it prints a stack trace
 * and returns null, so callers must handle null.
 */
package fi.selbenix.editions.reader;

import fi.selbenix.ads.AdManager;
import fi.selbenix.common.interfaces.AppdataNetworking;
import fi.selbenix.common.interfaces.IUrlDownloadQueue;

import java.lang.reflect.Method;

public class AdsPrivateApi {

    public static IUrlDownloadQueue getNativeRequestQueue(AdManager adManager) {
        try {
            Method getNativeRequestQueueMethod = getGetNativeRequestQueueMethod();
            getNativeRequestQueueMethod.setAccessible(true);
            // The empty argument array matches the zero-parameter lookup, and setAccessible lets
            // the call work even if the method is not accessible from this class.
            return (IUrlDownloadQueue) getNativeRequestQueueMethod.invoke(adManager, new Object[0]);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static AppdataNetworking getAppdataNetworking(AdManager adManager) {
        try {
            Method getAppdataNetworkingMethod = getGetAppdataNetworkingMethod();
            getAppdataNetworkingMethod.setAccessible(true);
            return (AppdataNetworking) getAppdataNetworkingMethod.invoke(adManager, new Object[0]);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static Method getGetNativeRequestQueueMethod() throws Exception {
        // Throws NoSuchMethodException unless AdManager itself declares the method, since
        // inherited methods are not searched.
        return AdManager.class.getDeclaredMethod("getNativeRequestQueue", new Class[0]);
    }

    public static Method getGetAppdataNetworkingMethod() throws Exception {
        return AdManager.class.getDeclaredMethod("getAppdataNetworking", new Class[0]);
    }
}
