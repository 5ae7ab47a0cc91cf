/*
 * Holds one process-wide WebView user agent, built by appending "Richie/" plus the version and the
 * ASCII-converted app name and version to the platform default. Until
 * configureCustomWebViewUserAgent runs, customWebViewUserAgent returns null.
 */
package fi.selbenix.ads;

import android.content.Context;
import android.webkit.WebSettings;

import fi.selbenix.common.urldownload.HeaderUtils;

public enum CustomWebViewUserAgentHolder {
	INSTANCE;

	private String customWebViewUserAgent;

	@SuppressWarnings("SameParameterValue")
	public void configureCustomWebViewUserAgent(Context context,
			String richieVersion,
			String applicationName,
			String applicationVersion) {
		customWebViewUserAgent = WebSettings.getDefaultUserAgent(context)
				+ " Richie/" + richieVersion
				+ " " + HeaderUtils.lossyConvertToAscii(applicationName)
				+ "/" + applicationVersion
		;
	}

	public String customWebViewUserAgent() {
		return customWebViewUserAgent;
	}
}
