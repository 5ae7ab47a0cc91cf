/*
 * Implements the slot ad selector interface with no selection logic: the getters return null,
 * release does nothing, and every other call only logs that no selector has been injected.
 */
package fi.selbenix.ads;

import fi.selbenix.ads.interfaces.ISlotAdSelector;
import fi.selbenix.common.Log;

class PreInitSlotAdSelector implements ISlotAdSelector {
    /**
     * Returns null without logging, unlike getAdList and getState.
     */
    @Override
    public String getAd(String slotIdentifier) {
        return null;
    }

    @Override
    public void adDidDisplay(String adIdentifier, String slotIdentifier) {
        Log.warn("Slot ad selector has not been injected.");
    }

    @Override
    public void adDidNotDisplay(String adIdentifier, String slotIdentifier) {
        Log.warn("Slot ad selector has not been injected.");
    }

    @Override
    public void enableAd(String adIdentifier) {
        Log.warn("Slot ad selector has not been injected.");
    }

    @Override
    public String getAdList() {
        Log.warn("Slot ad selector has not been injected.");
        return null;
    }

    @Override
    public String getState() {
        Log.warn("Slot ad selector has not been injected.");
        return null;
    }

    @Override
    public void setState(String state) {
        Log.warn("Slot ad selector has not been injected.");
    }

    @Override
    public void release() {

    }
}
