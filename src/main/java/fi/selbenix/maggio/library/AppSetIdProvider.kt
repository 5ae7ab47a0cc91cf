/*
 * Wraps the app set ID task in a Single, delivered on the UI scheduler. The success listener emits
 * the id and scope. A task failure emits an empty info instead of an error.
 */
package fi.selbenix.maggio.library

import android.content.Context
import com.google.android.gms.appset.AppSet
import fi.selbenix.common.rx.UiScheduler
import fi.selbenix.rxjava.Single

/**
 * Fetches the app set identifier and delivers it on the UI scheduler.
 * Any failure yields [AppSetInfo.empty].
 */
object AppSetIdProvider {
    fun appSetIdentifier(context: Context): Single<AppSetInfo> = Single
            .create<AppSetInfo> {
                AppSet.getClient(context)
                    .appSetIdInfo
                    .apply {
                        addOnSuccessListener { appSetIdInfo ->
                            val id = appSetIdInfo.id
                            val scope = appSetIdInfo.scope

                            it.onSuccess(AppSetInfo(id, scope))
                        }
                        // Because failure succeeds with empty info, onErrorReturn only covers
                        // exceptions thrown inside create.
                        addOnFailureListener { _ ->  it.onSuccess(AppSetInfo.empty()) }
                    }
            }
            .onErrorReturn { AppSetInfo.empty() }
            .observeOn(UiScheduler.scheduler)
}
