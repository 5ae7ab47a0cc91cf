/*
 * Extra keys written by WebViewActivity.intent and read back in its onCreate.
 */
@file:JvmName("WebViewActivityKt")

package fi.selbenix.maggio.library.login.ui

internal const val KEY_TITLE: String = "title"

internal const val KEY_URL: String = "url"
