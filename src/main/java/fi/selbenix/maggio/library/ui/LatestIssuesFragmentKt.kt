/*
 * Private loader ids and bundle key strings, visible only inside this file.
 */
package fi.selbenix.maggio.library.ui

/**
 * The two loader ids differ, which keeps the latest and secondary loaders apart.
 */
private const val LATEST_ISSUES_LOADER_ID = 1
private const val SECONDARY_ISSUES_LOADER_ID = 2
private const val KEY_POSITION = "position"
private const val KEY_NEWS_FEED_CONFIGURATION = "news_feed_configuration"
private const val KEY_ORGANIZATION_TAG = "organization_tag"
private const val KEY_MAIN_PRODUCT_IDS = "main_product_ids"
private const val KEY_SECONDARY_PRODUCT_IDS = "secondary_product_ids"
private const val KEY_PUBLISH_DATE_TIMEZONE = "publish_date_timezone"
private const val KEY_PUBLISH_DATE_SECONDARY_PRODUCT_IDS = "publish_date_additional_secondary_product_tags"
private const val ALL_ACCESS_ENTITLEMENT_PRODUCT_TAGS = "all_access_entitlement_product_tags"
