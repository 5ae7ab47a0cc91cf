/*
 * Attaches ad flights for an issue's ad slot to the gaps after its spreads and then signals
 * completion through CompletionListener. If slot ads are still downloading, the work is deferred
 * to a SlotAdListener that runs it once all ads are downloaded and then unregisters itself. Each
 * early exit also calls onComplete, so callers can rely on one callback once the work has run.
 * Results reach the issue only through addSlotInfos.
 */
package fi.selbenix.maggio.reader.model.view

import fi.selbenix.ads.AdManager
import fi.selbenix.ads.SlotAdFlight
import fi.selbenix.ads.interfaces.AdManagerListening
import fi.selbenix.ads.interfaces.SlotAds
import fi.selbenix.common.Log
import fi.selbenix.maggio.reader.model.SlotAdInfo

object SlotAdProcessor {
    interface CompletionListener {
        fun onComplete()
    }

    @JvmStatic
    fun processAdSlot(
        adManager: AdManager,
        issue: IssueViewModel,
        completionListener: CompletionListener
    ) {
        // A single AdManager fills all three roles: state query, listener registry and flight
        // source.
        processAdSlot(adManager, adManager, adManager, issue, completionListener)
    }

    @JvmStatic
    fun processAdSlot(
        adManager: AdManager,
        adManagerListening: AdManagerListening,
        slotAds: SlotAds,
        issue: IssueViewModel,
        completionListener: CompletionListener
    ) {
        // An issue with zero or one spread has no gap between spreads, so nothing is assigned.
        if (issue.spreadCount() <= 1) {
            Log.debug("Not enough pages for slot ads.")
            completionListener.onComplete()
            return
        }
        val slotName = issue.adSlotName
        if (slotName == null) {
            completionListener.onComplete()
            return
        }
        if (AdsPrivateApi.isDownloadingSlotAds(adManager)) {
            adManagerListening.addSlotListener(
                SlotAdListener(adManagerListening, issue, slotName, slotAds, completionListener)
            )
        } else {
            performPageViews(issue, slotName, slotAds, completionListener)
        }
    }

    private class SlotAdListener(
        val adManagerListening: AdManagerListening,
        val issue: IssueViewModel,
        val slotName: String,
        val slotAds: SlotAds,
        val completionListener: CompletionListener
    ) : AdManager.SlotListener {
        override fun onAllAdsDownloaded() {
            // Unregistering before the work runs keeps any later download notification from
            // assigning flights a second time.
            adManagerListening.removeSlotListener(this)
            performPageViews(issue, slotName, slotAds, completionListener)
        }

        /**
         * Single-ad arrivals are ignored; assignment waits for the whole slot download.
         */
        override fun onAdAvailable(flight: SlotAdFlight?, slot: String?) {}
    }

    private fun performPageViews(
        issue: IssueViewModel,
        slot: String,
        slotAds: SlotAds,
        completionListener: CompletionListener
    ) {
        val slotAdInfos = ArrayList<SlotAdInfo>()
        // No ad goes after the final spread, so it is excluded from the loop.
        val lastSpread = issue.getSpread(issue.spreadCount() - 1)
        for (spread in issue.spreads) {
            if (spread.noAdsAfter() || spread == lastSpread) continue
            Log.debug { "Calling pageViewDidOccur for slot '$slot', spread index: ${spread.indexInIssue}" }
            // Each call consumes the next flight for the slot; a null result leaves that gap empty
            // and the loop continues.
            val flight = slotAds.nextFlightForSlot(slot)
            if (flight != null) {
                Log.debug { "Got flight: $flight" }
                // The ad sits after its spread, so spread index 2 yields a SlotAdInfo at position
                // 3.
                slotAdInfos.add(SlotAdInfo(flight, spread.indexInIssue + 1))
            }
        }
        issue.addSlotInfos(slotAdInfos)
        completionListener.onComplete()
    }
}
