package fi.selbenix.maggio.library

/**
 * Lifecycle state of the app; AppStateExecutor runs work only in OK.
 */
enum class AppState {
    UNINITIALIZED,

    /**
     * Selected stored location is not available,
     * for example because SD card was removed. This is expected state
     * and app should present that to user.
     */
    SD_CARD_MISSING,

    /**
     * App waiting for some external event, such as for user to enter details. External events
     * should be indicated by MaggioStandalone components themselves.
     */
    WAITING,

    /**
     * Some recoverable error happened.
     */
    RECOVERABLE_ERROR,

    OK,
}
