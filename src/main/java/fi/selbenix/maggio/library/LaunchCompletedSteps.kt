/*
 * Numbers the launch steps from 1 to 7, ending with the app ready to launch.
 */
package fi.selbenix.maggio.library

enum class LaunchCompletedSteps(
        val value: Int,
) {
    SYNC_APP_CONFIG(1),
    INIT_APP(2),
    REFRESH_ENTITLEMENTS(3),
    GET_USER_TOKEN(4),
    ENSURE_FIREBASE_ID(5),
    DOWNLOAD_ASSET_PACK(6),
    APP_READY_TO_LAUNCH(7),
}
