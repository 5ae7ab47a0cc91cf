/*
 * Builds the ad library's AppdataNetworking by loading the class by name and calling its declared
 * Context constructor with access forced, returning it as IAppdataNetworking. Any lookup or
 * construction failure is rethrown as IllegalStateException.
 */
package fi.selbenix.maggio.library.util;

import android.content.Context;

import fi.selbenix.ads.interfaces.IAppdataNetworking;

import java.lang.reflect.Constructor;

public class AppdataNetworkingPrivateApi {
    public static IAppdataNetworking createAppdataNetworking(Context context) {
        try {
            final Constructor<?> appdataNetworkingConstructor = getAppdataNetworkingConstructor();
            appdataNetworkingConstructor.setAccessible(true);

            return (IAppdataNetworking) appdataNetworkingConstructor.newInstance(context);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Reflection methods
     */

    public static Class<?> getAppdataNetworkingClass() throws Exception {
        // Because the class is loaded by name, a missing class fails only at runtime, with
        // ClassNotFoundException, not at compile time.
        return Class.forName("fi.selbenix.ads.AppdataNetworking");
    }

    public static Constructor<?> getAppdataNetworkingConstructor() throws Exception {
        return getAppdataNetworkingClass().getDeclaredConstructor(Context.class);
    }
}
