/*
 * Holds plain string constants: EVENT_ values are readable phrases that can be passed as the name
 * to Event.create, and ATTRIBUTE_ values are keys for Event.setAttribute. Because each is a const
 * val, its text is inlined into the code that uses it, so an edit reaches only code compiled after
 * the change. The exact text, including case, spaces and punctuation, is what callers get, and the
 * casing is not uniform across groups, so check the literal rather than the constant name.
 */
package fi.selbenix.common.analytics

object LibraryEventKeys {
    /**
     * Tapping an issue in the grid and opening an issue are two separate strings, so picking one
     * does not imply the other.
     */
    const val EVENT_FIRST_LAUNCH: String = "First launch"
    const val EVENT_TAPPED_ISSUE_IN_GRID: String = "Tapped Issue in grid"
    const val EVENT_OPENED_ISSUE: String = "Opened issue"
    const val EVENT_DOWNLOADED_ISSUE_READY_TO_READ: String = "Downloaded issue ready to read"

    /**
     * EVENT_DOWNLOAD_CANCELLED, EVENT_STOPPED_DOWNLOAD and EVENT_DOWNLOAD_PROCESSING_STOPPED are
     * three different strings, so each yields its own event name.
     */
    const val EVENT_DOWNLOAD_BEGAN: String = "Download began"
    const val EVENT_DOWNLOAD_COMPLETED: String = "Download completed"
    const val EVENT_DOWNLOAD_FAILED: String = "Download failed"
    const val EVENT_DOWNLOAD_CANCELLED: String = "Download cancelled"
    /**
     * Unlike the other event names here, this value contains a slash.
     */
    const val EVENT_DOWNLOAD_PROCESSING_STOPPED: String = "Download/processing stopped"

    /**
     * Resuming a download and resuming processing are kept as two distinct names.
     */
    const val EVENT_DOWNLOAD_RESUMED: String = "Download resumed"
    const val EVENT_PROCESSING_RESUMED: String = "Processing resumed"

    /**
     * These two put the verb first, unlike the neighbouring values that begin with Download.
     */
    const val EVENT_STOPPED_DOWNLOAD: String = "Stopped download"
    const val EVENT_DOWNLOAD_BUTTON_TOUCHED: String = "Download button touched"

    const val EVENT_PROCESSING_COMPLETED: String = "Processing completed"

    const val EVENT_SIGN_IN_SUCCESSFUL: String = "Sign in successful"

    /**
     * Both values end in "request started", which the constant names leave out.
     */
    const val EVENT_FORGOT_PASSWORD: String = "Forgot password request started"
    const val EVENT_REGISTRATION: String = "Registration request started"

    const val EVENT_DID_DELETE_ISSUE_DIR: String = "Did delete issue dir"

    const val EVENT_DID_UPDATE_LATEST_AVAILABLE_ISSUE: String = "Did update latest available issue"

    /**
     * These three use title case, while the session names below use sentence case.
     */
    const val EVENT_DID_MOVE_TO_BACKGROUND: String = "Did Move To Background"
    const val EVENT_DID_MOVE_TO_FOREGROUND: String = "Did Move To Foreground"
    const val EVENT_DID_LAUNCH_TO_FOREGROUND: String = "Did Launch To Foreground"

    const val EVENT_SETTINGS_LOGIN: String = "Settings: login"
    const val EVENT_SETTINGS_OPEN: String = "Settings: open"
    const val EVENT_SETTINGS_LOGOUT: String = "Settings: logout"

    /**
     * The allow and disallow values differ only in "with consent" versus "without consent", so
     * match on the whole string.
     */
    const val EVENT_DID_DISMISS_PRIVACY_POLICY_CONSENT_WITH_ALLOW: String = "Did dismiss privacy policy consent dialog with consent"
    const val EVENT_DID_DISMISS_PRIVACY_POLICY_CONSENT_WITH_DISALLOW: String = "Did dismiss privacy policy consent dialog without consent"
    const val EVENT_SETTINGS_PRIVACY_POLICY_CONSENT_BUTTON_TAPPED: String = "Settings: privacy policy consent button tapped"

    /**
     * The value begins with the plural "Articles", although the constant name says ARTICLE.
     */
    const val EVENT_ARTICLE_SWIPER_DID_NAVIGATE_TO_PAGE: String = "Articles swiper did navigate to page"

    const val EVENT_DID_START_SESSION: String = "Did start session"
    const val EVENT_DID_END_SESSION: String = "Did end session"
    const val EVENT_DID_RESUME_SESSION: String = "Did resume session"

    const val EVENT_DID_OPEN_PAGE_THROUGH_PUSH: String = "Did open page through push"

    /**
     * Only the began value carries the IAP prefix; the successful, failed and cancelled values do
     * not.
     */
    const val EVENT_PURCHASE_BEGAN: String = "IAP Purchase Began"
    const val EVENT_PURCHASE_SUCCESSFUL: String = "Purchase Successful"
    const val EVENT_PURCHASE_FAILED: String = "Purchase Failed"
    const val EVENT_PURCHASE_CANCELLED: String = "Purchase Cancelled"

    const val EVENT_PURCHASE_OPTIONS_VIEW_DISPLAYED: String = "Purchase Options View Displayed"
    const val EVENT_PURCHASE_OPTIONS_VIEW_DISMISSED: String = "Purchase Options View Dismissed"

    const val EVENT_RESTORE_BEGAN: String = "Restore Began"
    const val EVENT_RESTORE_COMPLETED: String = "Restore Completed"
    const val EVENT_RESTORE_FAILED: String = "Restore Failed"

    /**
     * KEY_DURATION uses a different prefix from the ATTRIBUTE_ constants, but it is the same kind
     * of plain string key.
     */
    const val KEY_DURATION: String = "Duration"

    /**
     * Most attribute keys are single CamelCase words without spaces. Event stores values as Any?,
     * so these keys fix only the name, never the value type.
     */
    const val ATTRIBUTE_PLATFORM: String = "Platform"
    const val ATTRIBUTE_CURRENCY: String = "Currency"
    const val ATTRIBUTE_DEVICE: String = "Device"
    const val ATTRIBUTE_LOCALE: String = "Locale"
    const val ATTRIBUTE_ORIENTATION: String = "Orientation"
    /**
     * These are three separate keys, so setting one on an Event does not set the others.
     */
    const val ATTRIBUTE_TIMESTAMP: String = "Timestamp"
    const val ATTRIBUTE_TIMESTAMP_WITH_TZ: String = "TimestampLocalTZ"
    const val ATTRIBUTE_TIMESTAMP_UTC: String = "TimestampUTC"
    const val ATTRIBUTE_IS_ANDROID: String = "IsAndroid"
    const val ATTRIBUTE_OS_VERSION: String = "OSVersion"
    const val ATTRIBUTE_USER_NAME: String = "Username"
    const val ATTRIBUTE_USER_TOKEN: String = "UserToken"
    const val ATTRIBUTE_USER_AGENT: String = "UserAgent"
    const val ATTRIBUTE_IAB_TC_STRING: String = "IABTCString"
    const val ATTRIBUTE_US_TC_STRING: String = "USTCString"
    const val ATTRIBUTE_CCPA_OPT_OUT: String = "CCPAOptOut"
    const val ATTRIBUTE_PRIVACY_POLICY_CONSENT: String = "PrivacyPolicyConsentString"
    const val ATTRIBUTE_REACHABILITY_TYPE: String = "ReachabilityType"
    const val ATTRIBUTE_PURCHASE_TYPE: String = "PurchaseType"
    const val ATTRIBUTE_PRICE_GROSS: String = "PriceGross"
    const val ATTRIBUTE_RECEIPT: String = "Receipt"
    const val ATTRIBUTE_PURCHASE_TOKEN: String = "PurchaseToken"
    const val ATTRIBUTE_ORDER_IDENTIFIER: String = "OrderIdentifier"
    const val ATTRIBUTE_ISSUE_GUID: String = "IssueGuid"
    const val ATTRIBUTE_URL: String = "URL"
    const val ATTRIBUTE_PAGE_VIEW_DURATION: String = "PageViewDuration"
    const val ATTRIBUTE_FIREBASE_INSTANCE_ID: String = "FirebaseInstanceId"
    const val ATTRIBUTE_SDK_VERSION: String = "SDKVersion"
    const val ATTRIBUTE_DEVICE_MODEL: String = "DeviceModel"
    const val ATTRIBUTE_APP_NAME: String = "AppName"
    const val ATTRIBUTE_BUNDLE_ID: String = "BundleID"
    /**
     * The value is just "Version", not "AppVersion" as the constant name suggests.
     */
    const val ATTRIBUTE_APP_VERSION: String = "Version"
    const val ATTRIBUTE_PRODUCT_CATEGORY: String = "ProductCategory"
    const val ATTRIBUTE_PRODUCT_TAG: String = "ProductTag"
    /**
     * This is the only snake_case key here, so it does not follow the CamelCase pattern of its
     * neighbours.
     */
    const val ATTRIBUTE_PREVIOUS_ANALYTICS_DATA: String = "previous_analytics_data"

    /**
     * The value starts with an extra leading word that the constant name does not have.
     */
    const val ATTRIBUTE_DEVICE_IDENTIFIER: String = "RichieDeviceIdentifier"
    const val ATTRIBUTE_APP_SET_IDENTIFIER: String = "AppSetIdentifier"
    const val ATTRIBUTE_ADVERTISING_IDENTIFIER: String = "AdvertisingIdentifier"
    const val ATTRIBUTE_ADVERTISING_TRACKING_ENABLED: String = "AdvertisingTrackingEnabled"
    const val ATTRIBUTE_APP_INSTALL_IDENTIFIER: String = "AppInstallIdentifier"
    const val ATTRIBUTE_ANALYTICS_SESSION_ID: String = "SessionId"
    const val ATTRIBUTE_ANALYTICS_SCREEN_ID: String = "ScreenId"
    const val ATTRIBUTE_ANALYTICS_EVENT_ID: String = "EventId"
    /**
     * The value is "PublisherExternalUserId"; the GLOBAL_ATTRIBUTES part of the name does not
     * appear in it.
     */
    const val ATTRIBUTE_GLOBAL_ATTRIBUTES_EXTERNAL_USER_ID: String = "PublisherExternalUserId"
    /**
     * This key equals the next one with "String" appended, so the two are distinct and a prefix
     * match on the shorter key would also hit this one.
     */
    const val ATTRIBUTE_PUBLISHER_EXTERNAL_USER_PRODUCT_IDENTIFIERS_STRING: String = "PublisherExternalUserProductIdentifiersString"
    const val ATTRIBUTE_PUBLISHER_EXTERNAL_USER_PRODUCT_IDENTIFIERS: String = "PublisherExternalUserProductIdentifiers"
    const val ATTRIBUTE_ALL_ACCESS_SOURCE: String = "AllAccessEntitlementSource"
    const val ATTRIBUTE_ACCESS_LEVEL: String = "AccessLevel"
    const val ATTRIBUTE_USER_IS_SIGNED_IN: String = "UserIsSignedIn"
    /**
     * The etag and the byte size are kept under separate keys.
     */
    const val ATTRIBUTE_ISSUES_JSON_ETAG: String = "IssuesJsonEtag"
    const val ATTRIBUTE_ISSUES_JSON_BYTE_SIZE: String = "IssuesJsonByteSize"
    const val ATTRIBUTE_ORIGINAL_PURCHASE_DATE: String = "OriginalPurchaseDate"

    /**
     * The article keys write ID and URL in capitals, as ATTRIBUTE_URL does.
     */
    const val ATTRIBUTE_PUBLISHER_EXTERNAL_USER_ADDRESS_CITY: String = "PublisherExternalUserAddressCity"
    const val ATTRIBUTE_ARTICLE_CATEGORY: String = "ArticleCategory"
    const val ATTRIBUTE_ARTICLE_TITLE: String = "ArticleTitle"
    const val ATTRIBUTE_ARTICLE_URL: String = "ArticleURL"
    const val ATTRIBUTE_ARTICLE_PATH: String = "ArticlePath"
    const val ATTRIBUTE_ARTICLE_ID: String = "ArticleID"
}
