/*
 * Assembles the analytics loggers at startup. An HTTP logger is built first from device
 * identifiers and configuration, followed by loggers named by class in two string-array resources:
 * default ones, then additional ones. Every logger receives the same extra global attributes, read
 * once from legacy preferences as JSON. The HTTP logger is also exposed through the callback and
 * Provider.analyticsContextProvider. A resource-listed class that cannot be loaded or created is
 * logged and skipped.
 */
@file:JvmName("LibraryEventLoggersCreator")

package fi.selbenix.maggio.library.event

import android.content.Context
import fi.joroistenlehti.R
import fi.selbenix.common.Log
import fi.selbenix.common.analytics.LibraryEventLogger
import fi.selbenix.common.analytics.http.HttpAnalyticsConfiguration
import fi.selbenix.common.analytics.http.HttpEventLogger
import fi.selbenix.common.interfaces.AnalyticsContextProvider
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentInterface
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.maggio.library.AdvertisingInfo
import fi.selbenix.maggio.library.AppSetInfo
import fi.selbenix.maggio.library.Provider
import org.json.JSONObject

/**
 * The returned list holds the HTTP logger first, then the default and then the additional resource
 * loggers.
 */
fun createLoggers(context: Context, advertisingInfo: AdvertisingInfo?, appSetInfo: AppSetInfo?,
                  analyticsConfiguration: HttpAnalyticsConfiguration?,
                  downloadQueue: IUrlDownloadQueue, userAgent: String,
                  privacyPolicyConsentProvider: () -> PrivacyPolicyConsentInterface?,
                  analyticsContextProviderCallback: (AnalyticsContextProvider) -> Unit): MutableList<LibraryEventLogger> {
    val loggers = mutableListOf<LibraryEventLogger>()
    val extraGlobalAttributes = getExtraGlobalAttributes(context)
    val httpEventLogger = createHttpEventLogger(context, advertisingInfo, appSetInfo, extraGlobalAttributes,
                          analyticsConfiguration, downloadQueue, userAgent, privacyPolicyConsentProvider)
    // createHttpEventLogger as shown always returns a logger, so this block runs and the callback
    // gets it before the Provider is set.
    httpEventLogger?.let {
        loggers += it
        // Expose the HTTP event logger as a context provider.
        analyticsContextProviderCallback(it)
    }

    Provider.analyticsContextProvider.set(httpEventLogger)

    addDefaultLoggers(context, loggers, extraGlobalAttributes)
    addAdditionalLoggers(context, loggers, extraGlobalAttributes)
    return loggers
}

private fun getExtraGlobalAttributes(context: Context): JSONObject? {
    // Yields null for a missing key and also for any failure, such as stored text that is not
    // valid JSON, so loggers then get null attributes.
    return try {
        AndroidVersionUtils.legacyPreferences(context).getString(LibraryAnalytics.EXTRA_GLOBAL_ATTRIBUTES, null)?.let {
            JSONObject(it)
        }
    } catch (e: Exception) {
        null
    }
}

private fun createHttpEventLogger(context: Context, advertisingInfo: AdvertisingInfo?, appSetInfo: AppSetInfo?,
                                  extraGlobalAttributes: JSONObject?, analyticsConfiguration: HttpAnalyticsConfiguration?,
                                  urlDownloadQueue: IUrlDownloadQueue, userAgent: String,
                                  privacyPolicyConsentProvider: () -> PrivacyPolicyConsentInterface?): HttpEventLogger? {
    // Falls back to the literal text unknown when no token has been saved.
    val pushNotificationToken = AndroidVersionUtils.legacyPreferences(context).getString("push_instance_token", "unknown")

    // Without advertising info there is no identifier and limit tracking counts as off. The
    // wrapping lambda calls privacyPolicyConsentProvider each time the logger invokes it, so
    // consent is read then rather than now.
    val logger = HttpEventLogger(analyticsConfiguration, advertisingInfo?.identifier,
        advertisingInfo?.isLimitTrackingEnabled ?: false, appSetInfo?.identifier,
        urlDownloadQueue, userAgent, { privacyPolicyConsentProvider() }, pushNotificationToken)
    // As in initializeEventLogger, onCreate runs before the global attributes are set.
    logger.onCreate(context)
    logger.setGlobalAttributes(extraGlobalAttributes)
    return logger
}

private fun addDefaultLoggers(context: Context, loggers: MutableList<LibraryEventLogger>, extraGlobalAttributes: JSONObject?) {
    addLoggers(context, loggers, R.array.m_config_default_event_loggers, extraGlobalAttributes)
}

private fun addAdditionalLoggers(context: Context, loggers: MutableList<LibraryEventLogger>, extraGlobalAttributes: JSONObject?) {
    addLoggers(context, loggers, R.array.m_config_additional_event_loggers, extraGlobalAttributes)
}

private fun addLoggers(context: Context, loggers: MutableList<LibraryEventLogger>, resid: Int, extraGlobalAttributes: JSONObject?) {
    // Each entry is a class name passed to Class.forName, and loggers are added in array order.
    context.resources.getStringArray(resid).forEach { source ->
        try {
            initializeEventLogger(context, Class.forName(source), extraGlobalAttributes)?.let {
                loggers += it
            }
        } catch (e: Exception) {
            Log.error(e)
        }
    }
}
