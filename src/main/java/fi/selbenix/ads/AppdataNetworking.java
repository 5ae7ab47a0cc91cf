package fi.selbenix.ads;

import android.app.Application;
import android.content.Context;
import android.os.Build;

import fi.selbenix.ads.interfaces.EventStorePlugin;
import fi.selbenix.ads.interfaces.IAppdataNetworking;
import fi.selbenix.common.UserAgent;
import fi.selbenix.common.interfaces.IUrlDownloadQueue;
import fi.selbenix.common.interfaces.UrlDownloadFactory;
import fi.selbenix.common.urldownload.URLDownload;
import fi.selbenix.common.urldownload.URLDownloadQueue;

import java.io.File;
import java.net.URL;

/**
 * Builds downloads that carry the SDK identification headers and runs them on one shared queue.
 */
class AppdataNetworking extends IAppdataNetworking {

	private AppdataNetworkingAnalytics mNetworkingAnalytics;

	private final IUrlDownloadQueue mDownloadQueue;
	private Application mApplication;
	private Boolean mSendNetworkAnalytics = false;

	static private final String HEADER_SDK_VERSION = "Richie-SDK-Version";
	static private final String HEADER_SDK_PLATFORM = "Richie-SDK-Platform";
	static private final String HEADER_SDK_PLATFORM_VERSION = "Richie-SDK-Platform-Version";
	static private final String HEADER_USER_AGENT = "User-Agent";
	static private final String HEADER_SDK_DEBUG = "Richie-SDK-Debug";

	public AppdataNetworking(final Context context) {
		// The queue name is fixed, so every instance of this class uses the same name.
		mDownloadQueue = new URLDownloadQueue("fi.selbenix.appdata.queue", context);

		mNetworkingAnalytics = new AppdataNetworkingAnalytics(context);
		mApplication = (Application) context.getApplicationContext();
	}

	/**
	 * Every download made by this factory gets the same four headers. The debug header constant is
	 * not set here.
	 */
	private void configureURLDownload(URLDownload download) {
		String userAgent = getUserAgent();
		download.setRequestHeader(HEADER_USER_AGENT, userAgent);

		String SdkVersion = getSdkVersion();
		download.setRequestHeader(HEADER_SDK_VERSION, SdkVersion);

		String platform = getSdkPlatform();
		download.setRequestHeader(HEADER_SDK_PLATFORM, platform);

		String platformVersion = getSdkPlatformVersion();
		download.setRequestHeader(HEADER_SDK_PLATFORM_VERSION, platformVersion);
	}

	/**
	 * Creates a new URLDownload object that will be attached to the download queue when queueDownload is called.
	 *
	 * @return URLDownload object to be queued via queueDownload
	 */
    @Override
	public URLDownload downloadToFile(URL url, File outputFileObject) {
		// Headers are added when the download is created. A URLDownload built elsewhere and passed
		// to queueDownload keeps whatever headers it already has.
		URLDownload download = new URLDownload(url, outputFileObject);
		configureURLDownload(download);
		return download;
	}

	/**
	 * Creates a new URLDownload object that will be attached to the download queue when queueDownload is called.
	 *
	 * @return URLDownload object to be queued via queueDownload
	 */
    @Override
	public URLDownload downloadToMemory(URL url) {
		URLDownload download = new URLDownload(url);
		configureURLDownload(download);
		return download;
	}

	/**
	 * Enqueues a new URLDownload task in the download queue.
	 */
    @Override
	public void queueDownload(URLDownload download) {
		mDownloadQueue.queueDownload(download);
	}

	/**
	 * Enqueues a new URLDownload task in the download queue.
	 */
    @Override
	public void queueDownload(URLDownload download, boolean allowDuplicate) {
		mDownloadQueue.queueDownload(download, allowDuplicate);
	}

	static private String getSdkPlatform() {
		return "android";
	}

	static private String getSdkPlatformVersion() {
		return Build.VERSION.RELEASE;
	}

	/**
	 * Returns the SDK version.
	 *
	 * @return SDK version
	 */
	static private String getSdkVersion() {
		// Reported as a plain integer string in the version header.
		return Integer.toString(202208005);
	}

	/**
	 * Returns the default user agent
	 *
	 * @return the default user agent.
	 */
	private String getUserAgent() {
		return UserAgent.INSTANCE.getUserAgent(mApplication);
	}

	/**
	 * Cancels all pending downloads.
	 */
    @Override
	public void cancelAllDownloads() {
		mDownloadQueue.cancelAllDownloads();
	}

    @Override
	public EventStorePlugin getEventStorePlugin() {
		return mNetworkingAnalytics;
	}

    @Override
	public UrlDownloadFactory getUrlDownloadFactory() {
		// This object is both the queue and its own factory, so downloads it creates get the SDK
		// headers.
		return this;
	}

    @Override
	public void prioritizeDownloadWithCancellationOfPreviousInstances(URLDownload download) {
		mDownloadQueue.prioritizeDownloadWithCancellationOfPreviousInstances(download);
	}

	@Override
    public void setSendNetworkAnalytics(boolean enabled) {
        mSendNetworkAnalytics = enabled;
	}
}
