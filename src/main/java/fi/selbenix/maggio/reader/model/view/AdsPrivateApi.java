/*
 * Calls two non-public methods of the ads library through reflection. Each call looks up the
 * declared method, makes it accessible and then invokes it on the given object. Any exception from
 * the lookup or the call is logged and not passed on to the caller.
 */
package fi.selbenix.maggio.reader.model.view;

import fi.selbenix.ads.AdManager;
import fi.selbenix.ads.SlotAdFlight;
import fi.selbenix.common.Log;

import java.lang.reflect.Method;

class AdsPrivateApi {
    public static Method getInvalidateSlotAdFlightMethod() throws Exception {
        return SlotAdFlight.class.getDeclaredMethod("invalidate");
    }

    public static Method getIsDownloadingSlotAdsMethod() throws Exception {
        return AdManager.class.getDeclaredMethod("isDownloadingSlotAds");
    }

    public static void invalidateSlotAdFlight(SlotAdFlight slotAdFlight) {
        try {
            Method method = getInvalidateSlotAdFlightMethod();
            method.setAccessible(true);

            method.invoke(slotAdFlight);
        } catch (Exception e) {
            Log.error(e);
        }
    }

    public static boolean isDownloadingSlotAds(AdManager adManager) {
        try {
            Method method = getIsDownloadingSlotAdsMethod();
            method.setAccessible(true);

            // The cast unboxes the reflected result as a boolean. If the lookup or the invoke
            // throws, control falls through to return false.
            return (boolean) method.invoke(adManager);
        } catch (Exception e) {
            Log.error(e);
        }
        return false;
    }
}
