/*
 * Exposes two non-public AdManager getters, its appdata networking and its native request queue.
 * Each is looked up by name, made accessible and invoked on the given manager. Lookup or
 * invocation failures, including a null manager, surface as IllegalStateException.
 */
package fi.selbenix.maggio.reader;

import fi.selbenix.ads.AdManager;
import fi.selbenix.ads.interfaces.IAppdataNetworking;
import fi.selbenix.common.interfaces.IUrlDownloadQueue;

import java.lang.reflect.Method;

public class AdsPrivateApi {
    public static IAppdataNetworking getAppdataNetworking(AdManager adManager) {
        try {
            final Method getAppdataNetworkingMethod = getGetAppdataNetworkingMethod();
            getAppdataNetworkingMethod.setAccessible(true);

            return (IAppdataNetworking) getAppdataNetworkingMethod.invoke(adManager);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static IUrlDownloadQueue getNativeRequestQueue(AdManager adManager) {
        try {
            final Method getNativeRequestQueueMethod = getGetNativeRequestQueueMethod();
            getNativeRequestQueueMethod.setAccessible(true);

            return (IUrlDownloadQueue) getNativeRequestQueueMethod.invoke(adManager);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Reflection methods
     */

    public static Method getGetAppdataNetworkingMethod() throws Exception {
        return AdManager.class.getDeclaredMethod("getAppdataNetworking");
    }

    public static Method getGetNativeRequestQueueMethod() throws Exception {
        // getDeclaredMethod sees only methods declared on AdManager itself, not inherited ones, so
        // renaming or moving this getter breaks the call at runtime.
        return  AdManager.class.getDeclaredMethod("getNativeRequestQueue");
    }
}
