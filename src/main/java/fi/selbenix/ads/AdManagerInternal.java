package fi.selbenix.ads;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * What ads and ad views need from the ad manager that created them.
 */
public interface AdManagerInternal {
    RichieMraidEventProcessor getEventProcessor();

    Executor getExecutor();

    void registerAdView(AdView adView, String adIdentifier);

    /**
     * Ties the ad view to a chosen slot flight instead of a bare ad identifier.
     */
    void registerAdViewWithSlotAd(AdView adView, SlotAdFlight slotAdFlight);

    boolean copyMraid(String adIdentifier, File targetDir);

    void addErrorAnalyticsEvent(JSONArray subpath, JSONObject parameters);

    /**
     * Identifiers of the ads kept in one container directory.
     */
    List<String> getAdIdentifiers(File containerDir);
}
