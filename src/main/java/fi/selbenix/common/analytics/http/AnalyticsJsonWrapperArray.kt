/*
 * Lets Mustache sections iterate the wrapped items, while printing the object gives the whole
 * iterable as Gson JSON.
 */
package fi.selbenix.common.analytics.http

import com.google.gson.Gson

class AnalyticsJsonWrapperArray<T>(
    private val iterable: Iterable<T>,
) : Iterable<T> {

  private val gson = Gson()

  override fun iterator(): Iterator<T> {
    return iterable.iterator()
  }

  override fun toString(): String {
    return gson.toJson(iterable)
  }
}
