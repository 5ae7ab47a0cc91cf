/*
 * Opens a URL in a Custom Tab by building a plain ACTION_VIEW intent and setting the Custom Tabs
 * extras by their string keys, with no builder class. The toolbar colours come from resources. If
 * starting the activity throws, the URL is handed to CommonIntentLauncher instead.
 */
package fi.selbenix.common.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.core.content.ContextCompat
import fi.selbenix.common.CommonIntentLauncher
import fi.selbenix.common.R
import java.net.URL

object CustomTabLauncher
{
    fun openWebView(activity:Activity, url: URL)
    {
        with(activity) {
            val builder = Intent(Intent.ACTION_VIEW)
            // OR-ing with 0xFF000000 forces full alpha on the toolbar colour, so 0x00336699
            // becomes 0xFF336699; the secondary colour is used as it is.
            val defaultColor = resources.getColor(R.color.richieCommonCustomTabToolbarColor) or 0xFF000000.toInt()
            val secondaryColor = resources.getColor(R.color.richieCommonCustomTabSecondaryToolbarColor)
            builder.putExtra("android.support.customtabs.extra.TITLE_VISIBILITY", 1)
            if (!builder.hasExtra("android.support.customtabs.extra.SESSION")) {
                val extras = Bundle()
                // A null SESSION binder is added so the intent carries the session extra even when
                // there is no session.
                extras.putBinder("android.support.customtabs.extra.SESSION", null)
                builder.putExtras(extras)
            }
            builder.putExtra("android.support.customtabs.extra.EXTRA_ENABLE_INSTANT_APPS", true)
            val extras = Bundle()
            extras.putInt("android.support.customtabs.extra.TOOLBAR_COLOR", defaultColor)
            extras.putInt("android.support.customtabs.extra.SECONDARY_TOOLBAR_COLOR", secondaryColor)
            builder.putExtras(extras)
            val uri: Uri = Uri.parse(url.toString())
            try
            {
                builder.setData(uri);
                ContextCompat.startActivity(this, builder, null);
            }
            catch (exception: Exception)
            {
                CommonIntentLauncher.openUrl(url.toString(), this)
            }
        }
    }
}
