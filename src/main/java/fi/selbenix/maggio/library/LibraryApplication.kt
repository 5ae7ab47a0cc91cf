/*
 * Application entry point that builds the app setup and starts the standalone app. If the
 * profile's storage is on an SD card that is not present, it only marks the standalone state as SD
 * card missing.
 */
package fi.selbenix.maggio.library

import androidx.multidex.MultiDexApplication
import fi.selbenix.editions.internal.util.DataStorage

class LibraryApplication : MultiDexApplication() {

    private val maggioStandalone = MaggioStandalone

    private fun createStandaloneApp(userProfile: UserProfile, appSetup: AppSetup) {
        maggioStandalone.create(this, userProfile, appSetup.notificationsManager)
    }

    override fun onCreate() {
        super.onCreate()

        val appSetup = AppSetup(this)
        val userProfile = appSetup.userProfile

        val storageLocation = userProfile.storageLocation()
        // Returning here means create is never called, so the state stays SD_CARD_MISSING and no
        // standalone app exists.
        if (DataStorage.isUsingSdCardStorageButIsNotAvailable(storageLocation, this)) {
            maggioStandalone.setSdCardMissing()
            return
        }

        createStandaloneApp(userProfile, appSetup)
    }
}
