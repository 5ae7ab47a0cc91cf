/*
 * Maps banner ad UUIDs to cached BannerAdView instances, locking on the storage object for each
 * read, write and clear.
 */
package fi.selbenix.maggio.library.ads

import java.util.UUID

class FrontSectionBannerAdStorage {
    private val bannerAdViews = mutableMapOf<UUID, BannerAdView>()

    fun clear() {
        synchronized(this) {
            bannerAdViews.clear()
        }
    }

    operator fun get(adID: UUID): BannerAdView? {
        synchronized(this) {
            return bannerAdViews[adID]
        }
    }

    val values: Collection<BannerAdView>
        get() {
            synchronized(this) {
                return bannerAdViews.values
            }
        }

    operator fun set(adID: UUID, ad: BannerAdView) {
        synchronized(this) {
            // Setting a UUID that is already present replaces its view.
            bannerAdViews[adID] = ad
        }
    }
}
