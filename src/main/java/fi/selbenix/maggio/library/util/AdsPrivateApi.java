/*
 * Reaches non-public members of AdManager and UserAgent through reflection, so callers can create
 * an AdManager, read its MRAID file, fetch a user token and invalidate it. Each wrapper gets its
 * Method from a lookup helper at the end, forces access with setAccessible and invokes it. Every
 * wrapper except invalidate rethrows failures as IllegalStateException. Nothing is cached, so each
 * call repeats the lookup.
 */
package fi.selbenix.maggio.library.util;

import android.app.Application;

import fi.selbenix.ads.AdManager;
import fi.selbenix.ads.interfaces.IAnalyticsUserTokenDownloader;
import fi.selbenix.ads.interfaces.IAppdataNetworking;
import fi.selbenix.common.Log;
import fi.selbenix.common.StorageOption;
import fi.selbenix.common.UserAgent;
import fi.selbenix.common.interfaces.IUserAgent;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class AdsPrivateApi {
    public static AdManager createAdManager(Application application, String adServerUrl, StorageOption storageOption, IAppdataNetworking appdataNetworking) {
        try {
            final Method adManagerFactoryMethod = getAdManagerFactory();
            adManagerFactoryMethod.setAccessible(true);

            // The receiver is null because create is invoked as a static factory, and the five
            // arguments must match the parameter types listed in getAdManagerFactory, including
            // the trailing boolean.
            return (AdManager) adManagerFactoryMethod.invoke(null, application, adServerUrl, storageOption, appdataNetworking, true);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static File getMraidFile(AdManager adManager) {
        // A null manager yields null here, whereas in getUserToken a null receiver makes invoke
        // throw, which is rethrown.
        if (adManager == null) {
            return null;
        }

        try {
            final Method getMraidFileMethod = getGetMraidFileMethod();
            getMraidFileMethod.setAccessible(true);

            return (File) getMraidFileMethod.invoke(adManager);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static IUserAgent getUserAgentInstance() {
        try {
            // getField only finds public fields, and the isEnumConstant check confirms INSTANCE is
            // an enum constant before the cast to IUserAgent; the argument passed to get is
            // ignored for a static field.
            final Field instanceField = UserAgent.class.getField("INSTANCE");

            if (instanceField.isEnumConstant()) {
                instanceField.setAccessible(true);

                return (IUserAgent) instanceField.get(UserAgent.class);
            } else {
                throw new IllegalStateException("INSTANCE is not enum constant");
            }

        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static void getUserToken(final AdManager adManager, final IAnalyticsUserTokenDownloader.TokenListener listener) {
        try {
            final Method getUserToken = getGetUserTokenMethod();
            getUserToken.setAccessible(true);
            getUserToken.invoke(adManager, listener);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static void invalidate(AdManager adManager) {
        try {
            final Method invalidateMethod = getInvalidateMethod();
            invalidateMethod.setAccessible(true);
            invalidateMethod.invoke(adManager);
        } catch (Exception e) {
            // Failures are only logged, so a failed invalidation never reaches the caller.
            Log.error(e);
        }
    }


    /**
     * Reflection methods
     */

    public static Method getAdManagerFactory() throws Exception {
        // getDeclaredMethod matches exact parameter types, so the primitive boolean.class is
        // required rather than Boolean.class.
        return AdManager.class.getDeclaredMethod("create", Application.class, String.class, StorageOption.class, IAppdataNetworking.class, boolean.class);
    }

    public static Method getGetMraidFileMethod() throws Exception {
        return AdManager.class.getDeclaredMethod("getMraidFile");
    }

    public static Method getGetUserTokenMethod() throws Exception {
        return AdManager.class.getDeclaredMethod("getUserToken", IAnalyticsUserTokenDownloader.TokenListener.class);
    }

    public static Method getInvalidateMethod() throws Exception {
        return AdManager.class.getDeclaredMethod("invalidate");
    }
}
