/*
 * Helpers that build HTTP strings: a Basic authorization header value and a query string.
 */
@file:JvmName("NetworkUtils")

package fi.selbenix.common.networking

import android.util.Base64
import fi.selbenix.common.extensions.QueryKeyValuePair

fun encodeBasicAuthorization(username: String, password: String): String {
  val authorizationString = "$username:$password"
  // Uses the standard alphabet without line breaks, so "+" and "/" may appear in the
  // token.
  val encoded = Base64.encodeToString(authorizationString.toByteArray(), Base64.NO_WRAP)
  return "$BASIC_AUTH_PREFIX$encoded"
}

/**
 * Keys and values are appended exactly as given, with no URL encoding, and a null value leaves
 * just the key. Example: (a, 1) then (b, null) gives "a=1&b".
 */
fun queryStringFromQueryParams(queryParams: List<QueryKeyValuePair>): String {
  var str = ""
  for ((key, value) in queryParams) {
    val andGlue = if (str.isNotEmpty()) {
      "&"
    } else {
      ""
    }
    str += andGlue + key
    if (value != null) {
      str += "=$value"
    }
  }
  return str
}

const val BASIC_AUTH_PREFIX = "Basic "
