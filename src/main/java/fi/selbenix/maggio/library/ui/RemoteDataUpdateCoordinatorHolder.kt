package fi.selbenix.maggio.library.ui

/*
RemoteDataUpdatingIndicatorController may be used in several places in the view hierarchy, so the update
coordinator is kept in a holder to get the same instance everywhere.
 */
object RemoteDataUpdateCoordinatorHolder {
    /**
     * One shared instance, so every indicator sees the same updating state.
     */
    val remoteDataUpdateCoordinator: RemoteDataUpdateCoordinator = RemoteDataUpdateCoordinator()
}
