package fi.selbenix.maggio.library.ui

/**
 * Bundle keys for the springboard fragment's arguments and saved state.
 */
private const val KEY_CONFIG = "config"
private const val KEY_POSITION = "position"
private const val KEY_PRODUCTS = "products"
private const val KEY_EDITORIAL_PICKS = "editorial_picks"
private const val KEY_PRODUCT_ACCESS_GROUP_DISPLAY = "product_access_group_display"
