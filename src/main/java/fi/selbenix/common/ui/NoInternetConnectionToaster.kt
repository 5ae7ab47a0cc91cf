/*
 * Runs the action when internet is reported available; otherwise it shows the given string as a
 * long toast and runs the fallback. A null context runs the action unchecked.
 */
package fi.selbenix.common.ui

import android.content.Context
import android.widget.Toast
import androidx.annotation.StringRes
import fi.selbenix.common.R
import fi.selbenix.common.networking.NetworkStateProvider

fun runIfInternet(context: Context?, @StringRes i:Int = R.string.ui_richie_no_internet_connection, run:()->Unit, runElse: () -> Unit) =
    context?.let {
        if (NetworkStateProvider.isInternetConnectionAvailable(it) ) {
            run()
        } else {
            Toast.makeText(it, i, Toast.LENGTH_LONG).show()
            runElse()
        }
    } ?: run()
