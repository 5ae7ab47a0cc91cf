/*
 * Accepts Event objects to be recorded as analytics.
 */
package fi.selbenix.ads;

public interface IAnalyticsLogger {
    void addAnalyticsEvent(Event event);
}
