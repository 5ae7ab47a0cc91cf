/*
 * Builds an IAppdataNetworking by reflection. The implementation class is looked up by name at run
 * time, its declared constructor taking a Context is made accessible and invoked, and the result
 * is cast to the interface. Any failure on that path (lookup, access, construction or cast) is
 * rethrown wrapped in an IllegalStateException.
 */
package fi.selbenix.editions;

import android.content.Context;

import fi.selbenix.ads.interfaces.IAppdataNetworking;

import java.lang.reflect.Constructor;

/** Wrapper around AppdataNetworking private implementation. */
class AppdataNetworkingPrivateApi {
    public static IAppdataNetworking createAppdataNetworking(Context context) {
        try {
            Constructor<?> constructor = getAppdataNetworkingConstructor();
            constructor.setAccessible(true);
            Object object = constructor.newInstance(context);
            return (IAppdataNetworking)object;
        } catch (Exception exception) {
            throw new IllegalStateException(exception);
        }
    }

    public AppdataNetworkingPrivateApi() {}

    public static Class<?> getAppdataNetworkingClass() throws Exception {
        return Class.forName("fi.selbenix.ads.AppdataNetworking");
    }

    public static Constructor<?> getAppdataNetworkingConstructor() throws Exception {
        Class<?> clazz = getAppdataNetworkingClass();
        return clazz.getDeclaredConstructor(Context.class);
    }
}
