package fi.selbenix.ads.interfaces;

/**
 * Notified by the analytics logger once at init and again whenever events should be consolidated
 * for sending.
 */
public interface EventStorePlugin {

	/**
	 * Called to notify the event store plugin that initialization of the AnalyticsLogger
	 * subsystem has completed.
	 *
	 * @param database EventStore instance that the plugin is configured to use.
	 */
	public void onAnalyticsLoggerInitCompleted(EventStore database);

	/**
	 * Called to signal that it's a good time to consolidate events so that they can be
	 * transmitted to a back-end server.
	 *
	 * @param database EventStore instance that the plugin is configured to use.
	 */
	public void onConsolidateEvents(EventStore database);
}
