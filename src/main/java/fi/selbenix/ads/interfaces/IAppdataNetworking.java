/*
 * Abstract networking base that combines URL download creation and queuing with an event store
 * plugin and a network analytics switch.
 */
package fi.selbenix.ads.interfaces;

import fi.selbenix.common.interfaces.IUrlDownloadQueue;
import fi.selbenix.common.interfaces.UrlDownloadFactory;

public abstract class IAppdataNetworking implements UrlDownloadFactory, IUrlDownloadQueue {
	public abstract EventStorePlugin getEventStorePlugin();
	public abstract void setSendNetworkAnalytics(boolean aValue);
}
