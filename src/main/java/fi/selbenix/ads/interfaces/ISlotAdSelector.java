/*
 * Declares a per-slot ad selector that returns an ad for a slot, records whether ads displayed,
 * and saves or restores its state as a JSON string.
 */
package fi.selbenix.ads.interfaces;

/**
 * Interface class for SlotAdSelector.
 */
public interface ISlotAdSelector
{
    public void adDidDisplay(String slotName, String adId);
    public void adDidNotDisplay(String slotName, String adId);
    public void enableAd(String adId);
    public String getAd(String slotName);
    public String getAdList();
    public String getState();
    public void setState(String jsonString);
    public void release();
}
