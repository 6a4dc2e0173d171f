/*
 * Reaches two members of AdManager through reflection: getInstance, called with no receiver to get
 * an AdManager, and getAppdataNetworking, called on a given AdManager to read its networking
 * object. The getters look each method up by name with no parameters. The public wrappers make the
 * method accessible, invoke it and cast the result. Any failure becomes null, so callers must
 * check for null. A typical path is adManagerInstance() and then appdataNetworking(result).
 */
package fi.selbenix.editions.internal.util;

import fi.selbenix.ads.AdManager;
import fi.selbenix.common.interfaces.AppdataNetworking;

import java.lang.reflect.Method;

public final class AdsPrivateApi {
    public static final int $stable = 0;
    public static final AdsPrivateApi INSTANCE;

    static {
        AdsPrivateApi adsPrivateApi = new AdsPrivateApi();
        INSTANCE = adsPrivateApi;
    }

    private AdsPrivateApi() {
    }

    /**
     * Returns null after printing the stack trace if the lookup, the invocation or the cast fails.
     */
    public final AppdataNetworking appdataNetworking(AdManager adManager) {
        try {
            Method appdataNetworkingMethod = getAppdataNetworkingMethod();
            // Lets invoke succeed even when the method is not accessible from this class.
            appdataNetworkingMethod.setAccessible(true);
            // Method.invoke accepts a null argument array for a method with no parameters.
            Object invoke = appdataNetworkingMethod.invoke(adManager, null);
            return (AppdataNetworking) invoke;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public final AdManager adManagerInstance() {
        AdManager adManager;
        try {
            Method adManagerMethod = getAdManagerMethod();
            adManagerMethod.setAccessible(true);
            // A null receiver works only if getInstance is static.
            Object invoke = adManagerMethod.invoke(null, null);
            // A null result or one of another type gives null rather than a ClassCastException.
            if (invoke instanceof AdManager) {
                adManager = (AdManager) invoke;
            } else {
                adManager = null;
            }
            return adManager;
        } catch (Exception unused) {
            return null;
        }
    }

    public final Method getAdManagerMethod() throws NoSuchMethodException {
        // getDeclaredMethod finds only methods that AdManager itself declares, not inherited ones,
        // and a null parameter-type array means no parameters.
        Method declaredMethod = AdManager.class.getDeclaredMethod("getInstance", null);
        return declaredMethod;
    }

    public final Method getAppdataNetworkingMethod() throws NoSuchMethodException {
        Method declaredMethod = AdManager.class.getDeclaredMethod("getAppdataNetworking", null);
        return declaredMethod;
    }
}
