/*
 * Only UI_MODE_NIGHT_YES yields true. Undefined night mode, missing resources or configuration,
 * and any other value all yield false.
 */
package fi.selbenix.common.utils

import android.content.Context
import android.content.res.Configuration

fun isDarkModeEnabled(context: Context): Boolean {
    return when (context.resources?.configuration?.uiMode?.and(Configuration.UI_MODE_NIGHT_MASK)) {
        Configuration.UI_MODE_NIGHT_YES -> true
        Configuration.UI_MODE_NIGHT_NO -> false
        Configuration.UI_MODE_NIGHT_UNDEFINED, null -> false
        else -> false
    }
}
