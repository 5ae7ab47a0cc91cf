/*
 * Ties each public analytics event to the event name the reader engine uses, taken from
 * MaggioEventKeys, so listeners match on the enum while the engine keeps its own names; the
 * trailing comma lets entries be added without touching the last line.
 */
package fi.selbenix.editions

import fi.selbenix.editions.internal.event.MaggioEventKeys

/**
 * The analytics events reported to [AnalyticsListener]; [id] is the internal event name.
 */
enum class AnalyticsEventId(val id: String) {
    DID_START_FILLING_CROSSWORD(MaggioEventKeys.EVENT_DID_START_FILLING_CROSSWORD),
    DID_OPEN_TOC_LIST(MaggioEventKeys.EVENT_DID_OPEN_TOC_LIST),
    DID_CLOSE_TOC_LIST(MaggioEventKeys.EVENT_DID_CLOSE_TOC_LIST),
    DID_NAVIGATE_TO_PAGE(MaggioEventKeys.EVENT_DID_NAVIGATE_TO_PAGE),
    DID_NAVIGATE_TO_PAGE_GRID_VIEW(MaggioEventKeys.EVENT_DID_NAVIGATE_TO_PAGE_GRID_VIEW),
    DID_OPEN_LINK(MaggioEventKeys.EVENT_DID_OPEN_LINK),
    DID_ROTATE_TO_ORIENTATION(MaggioEventKeys.EVENT_DID_ROTATE_TO_ORIENTATION),
    DID_DESTROY_READING_ACTIVITY(MaggioEventKeys.EVENT_DID_DESTROY_READING_ACTIVITY),
}
