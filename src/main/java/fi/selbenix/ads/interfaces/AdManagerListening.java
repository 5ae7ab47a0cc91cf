package fi.selbenix.ads.interfaces;

import fi.selbenix.ads.AdManager;

/**
 * Registration of listeners for ad loading and slot ad events.
 */
public interface AdManagerListening {
    void addPersistentListener(AdManager.PersistentListener listener);

    /**
     * Takes a listener that was given to addPersistentListener.
     */
    void removePersistentListener(AdManager.PersistentListener listener);

    void addSlotListener(AdManager.SlotListener listener);

    void removeSlotListener(AdManager.SlotListener listener);

    boolean isDownloadingSlotAds();
}
