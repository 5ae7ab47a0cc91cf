/*
 * Writes settings-page analytics events: each function builds an Event with a fixed name and
 * passes it to LibraryAnalytics.write.
 */
@file:JvmName("SettingsPageAnalyticsHelper")

package fi.selbenix.maggio.library.ui

import fi.selbenix.common.analytics.Event
import fi.selbenix.maggio.library.event.LibraryAnalytics
import fi.selbenix.maggio.library.news.model.NewsOfflineDownloadMode

private const val SETTINGS_OFFLINE_DOWNLOAD_SETTINGS_CHANGED = "Settings: offline download setting changed"
private const val ATTRIBUTE_NEW_OFFLINE_DOWNLOAD_SETTINGS = "NewOfflineDownloadSetting"

fun onOfflineDownloadSettingChanged(offlineSetting: NewsOfflineDownloadMode) {
    // The variable is reassigned because the event returned by withAttribute is the one written.
    var event = Event.create(SETTINGS_OFFLINE_DOWNLOAD_SETTINGS_CHANGED)
    // The when covers all three modes, mapping each to a lowercase attribute value; for example
    // WIFI is written as "wifi" under NewOfflineDownloadSetting.
    event = when (offlineSetting) {
        NewsOfflineDownloadMode.NEVER -> event.withAttribute(ATTRIBUTE_NEW_OFFLINE_DOWNLOAD_SETTINGS, "never")
        NewsOfflineDownloadMode.WIFI -> event.withAttribute(ATTRIBUTE_NEW_OFFLINE_DOWNLOAD_SETTINGS, "wifi")
        NewsOfflineDownloadMode.ALWAYS -> event.withAttribute(ATTRIBUTE_NEW_OFFLINE_DOWNLOAD_SETTINGS, "always")
    }

    LibraryAnalytics.write(event)
}

/**
 * Unlike the offline setting event, this and the following events carry no attributes.
 */
fun onPrivacyPolicyConsentButtonTapped() {

    LibraryAnalytics.write(Event.create("Settings: privacy policy consent button tapped"))
}

fun onUserOpenedSettings() {

    LibraryAnalytics.write(Event.create("Settings: open"))
}

fun onUserTouchedLoginButton() {

    LibraryAnalytics.write(Event.create("Settings: login"))
}

fun onUserTouchedLogoutButton() {

    LibraryAnalytics.write(Event.create("Settings: logout"))
}
