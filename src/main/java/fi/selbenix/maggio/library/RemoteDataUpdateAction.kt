/*
 * A callback that marks the remote data update finished and then notifies news feed listeners, in
 * that order.
 */
package fi.selbenix.maggio.library

internal class RemoteDataUpdateAction(
    private val app: MaggioStandaloneApp
) : () -> Unit {
    override fun invoke() {
        app.remoteDataUpdateCoordinator.onFinishedUpdatingData()

        app.updateNewsFeedsNotifier.feedsUpdated()
    }
}
