package fi.selbenix.maggio.library

import android.content.Context
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import fi.selbenix.common.rx.UiScheduler
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.schedulers.Schedulers

/**
 * Fetches the advertising identifier off the main thread and delivers it on the UI scheduler.
 * Any error yields an [AdvertisingInfo] without an identifier.
 */
object AdvertisingIdentifierProvider {

    fun advertisingIdentifier(context: Context): Single<AdvertisingInfo> = Single.just(Unit)
        .observeOn(Schedulers.computation())
        .map {
            // Creates the client with a 30 second timeout; blocking work, hence the computation
            // scheduler above.
            val client = AdvertisingIdClient(context, 30_000L, false, false)
            client.start()

            // Identifier and limit-tracking flag come from the fetched info; any thrown error maps
            // to a null identifier.
            return@map AdvertisingInfo(client.info.id, client.info.isLimitAdTrackingEnabled)
        }
        .onErrorReturn { AdvertisingInfo(null, false) }
        .observeOn(UiScheduler.scheduler)
}
