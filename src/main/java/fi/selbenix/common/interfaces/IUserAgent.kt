/*
 * Supplies the User-Agent header value, computed from the given Context.
 */
package fi.selbenix.common.interfaces

import android.content.Context

interface IUserAgent {
    fun getUserAgent(context: Context): String
}
