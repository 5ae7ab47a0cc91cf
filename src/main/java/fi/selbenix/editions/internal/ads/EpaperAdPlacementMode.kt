package fi.selbenix.editions.internal.ads

/**
 * Presentation configuration giving options for how adverts are placed in epapers.
 */
enum class EpaperAdPlacementMode {
    /**
     * Default mode, used when no mode or an unrecognised mode is supplied.
     */
    PREPLACED,

    DYNAMIC
}
