package fi.selbenix.common;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import fi.selbenix.common.analytics.UrlAnalyticsDecorator;
import fi.selbenix.common.analytics.UrlAnalyticsDecoratorHolder;

/**
 * Intent launching utility functions
 */
public class CommonIntentLauncher {

	/**
	 * 0 means no tint colour is set, and then no toolbar colour extra is sent.
	 */
	private static int customTabsTintColor;

	public static void configureCommonIntentLauncher(
		int customTabsTintColor)
	{
		CommonIntentLauncher.customTabsTintColor = customTabsTintColor;
	}

	/**
	 * Helper method to properly launch any intent
	 * @param intent Intent to launch
	 * @param context Context to launch intent from
	 */
	public static void launchIntent(final Intent intent, final Context context) {
		// Any failure to start the activity is logged instead of being thrown to the caller.
		try {
			context.startActivity(intent);
		} catch(final Exception e) {
			Log.error(e);
		}
	}

	/**
	 * Method that automatically opens the provided URL.
	 * Opens URLs in app if possible, otherwise the external browser
	 * will be used.
	 * @param URL URL to open
	 * @param context Context to open URL from
	 */
	public static void openUrl(String URL, final Context context) {
		Log.debug(URL);

		UrlAnalyticsDecorator decorator = UrlAnalyticsDecoratorHolder.INSTANCE.decorator();
		if(decorator != null) {
			URL = decorator.decorateUrl(URL);
		}

		final Intent customTabsIntent = new Intent(Intent.ACTION_VIEW);

		Integer toolbarColor = null;

		if (customTabsTintColor != 0)
		{
			// Forces the alpha byte to opaque. For example, 0x3366CC becomes 0xFF3366CC.
			toolbarColor = 0xFF000000 | customTabsTintColor;
		}

		final String EXTRA_CUSTOM_TABS_SESSION = "android.support.customtabs.extra.SESSION";

		// A session extra, even with a null binder, is what marks this VIEW intent as a Custom
		// Tabs request. Without it the URL opens as a plain browser intent.
		if (!customTabsIntent.hasExtra(EXTRA_CUSTOM_TABS_SESSION)) {
			final Bundle b = new Bundle();
			b.putBinder(EXTRA_CUSTOM_TABS_SESSION, null);
			customTabsIntent.putExtras(b);
		}

		customTabsIntent.putExtra("android.support.customtabs.extra.EXTRA_ENABLE_INSTANT_APPS", true);

		final Bundle colorExtras = new Bundle();
		if (toolbarColor != null) {
			colorExtras.putInt("android.support.customtabs.extra.TOOLBAR_COLOR", toolbarColor);
		}
		customTabsIntent.putExtras(colorExtras);

		// If parsing or launching fails, the code falls back to the external browser.
		try {
			Uri uri = Uri.parse(URL);
			customTabsIntent.setData(uri);

			context.startActivity(customTabsIntent, null);
		}
		catch(Exception e) {
			// Passes the URL that has already been decorated, and openUrlInExternalBrowser
			// decorates it again.
			openUrlInExternalBrowser(URL,context);
		}
	}

	/**
	 * Helper method to open a URL in the external browser.
	 * @param URL URL to open
	 * @param context Context to open URL from
	 */
	public static void openUrlInExternalBrowser(String URL, final Context context)
	{
		// Decorates the URL here as well so that direct callers also get the analytics parameters.
		UrlAnalyticsDecorator decorator = UrlAnalyticsDecoratorHolder.INSTANCE.decorator();
		if(decorator != null) {
			URL = decorator.decorateUrl(URL);
		}

		final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(URL));
		launchIntent(intent, context);
	}

	private CommonIntentLauncher()
	{
	}
}
