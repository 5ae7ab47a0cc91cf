package fi.selbenix.ads.interfaces;

import fi.selbenix.ads.Event;

import java.util.List;

/**
 * All method calls in this class are synchronous, thus it's up to the implementation to execute
 * the methods on a background thread.
 **/
public interface ILegacyEventMigrator
{
    /**
     * Synchronous; callers must run this off the main thread.
     */
    public List<Event> getLegacyEvents();

    /**
     * Synchronous like the other methods, so call it from a background thread.
     */
    public void cleanUp();

    public String getLegacyUserToken();

    public void clearLegacyUserToken();
}
