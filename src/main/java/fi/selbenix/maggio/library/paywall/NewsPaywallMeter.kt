/*
 * Counts the free articles opened in the current calendar month and saves them as one map under a
 * single store key. The map holds the used article ids as strings and the time of the last use.
 * Every read goes through checkedPersistedValues, which drops the stored map once its saved date
 * falls outside the current year and month, so counts start over on the first access in a new
 * month. Building a meter schedules a timer for the start of the next month. That timer schedules
 * itself again and then calls periodChangeListener.
 */
package fi.selbenix.maggio.library.paywall

import fi.selbenix.ads.interfaces.Clock
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.UUID

private const val KEY_PAYWALL_STORE = "RichieNewsPaywall"
private const val KEY_CALENDAR_PERIOD_DATE = "CalendarPeriod"
private const val KEY_USED_UUIDS = "UsedUUIDs"

class NewsPaywallMeter(
    val meterConfig: NewsPaywallMeterConfig,
    private val meterDataStore: MeterDataStore,
    private val clock: Clock,
    private val timerFactory: (Date, () -> Unit) -> ScheduledRunner
) {
    var periodChangeListener: (() -> Unit)? = null

    // Returns the stored values, or a fresh (and persisted) map when the stored period is not the current one
    private fun checkedPersistedValues(): MutableMap<String, Any> {
        val storedPaywallMap = meterDataStore.get(KEY_PAYWALL_STORE) ?: mutableMapOf()

        // The period date is stored as epoch milliseconds. A map without it counts as a past
        // period and is replaced with an empty one.
        val lastDate: Date? = storedPaywallMap[KEY_CALENDAR_PERIOD_DATE]?.let { Date(it as Long) }

        return if (isDateInCurrentPeriod(lastDate)) {
            storedPaywallMap.toMutableMap()
        } else {
            val newPeriodMap = mutableMapOf<String, Any>()
            meterDataStore.set(KEY_PAYWALL_STORE, newPeriodMap)
            newPeriodMap
        }
    }

    private fun isDateInCurrentPeriod(date: Date?): Boolean {
        if (date == null) {
            return false
        }

        val storedDate = GregorianCalendar().apply { time = date }
        val currentDate = GregorianCalendar().apply { time = clock.getCurrentDate() }

        // Only the year and the month are compared, so 31 Jan 23:59 and 1 Feb 00:00 count as
        // different periods.
        return currentDate.get(Calendar.YEAR) == storedDate.get(Calendar.YEAR) &&
                currentDate.get(Calendar.MONTH) == storedDate.get(Calendar.MONTH)
    }

    private fun scheduleTimerToNotifyWhenPeriodChanges() {
        // The next timer is scheduled before the listener runs, so the chain goes on even if the
        // listener throws.
        timerFactory(startOfNextPeriod()) {
            scheduleTimerToNotifyWhenPeriodChanges()
            periodChangeListener?.invoke()
        }
    }

    private fun startOfNextPeriod(): Date {
        // The day is set to 1 before the month is raised, so 31 Jan becomes 1 Feb rather than
        // rolling into March. In December, month 11 + 1 gives 12, which the lenient
        // GregorianCalendar rolls to January of the next year.
        return GregorianCalendar().apply {
            time = clock.getCurrentDate()
            set(Calendar.DAY_OF_MONTH, 1)
            set(Calendar.MONTH, get(Calendar.MONTH) + 1)
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
        }.time
    }

    @Suppress("UNCHECKED_CAST")
    private val uuidsWithAccess: List<UUID>
        get() {
            val persistedValues = checkedPersistedValues()
            return (persistedValues[KEY_USED_UUIDS] as Array<String>? ?: arrayOf())
                .mapNotNull { UUID.fromString(it) }
        }

    fun hasAccessTo(uuid: UUID): Boolean {
        return uuidsWithAccess.contains(uuid)
    }

    fun numberOfUsedFreeArticles(): Int {
        return uuidsWithAccess.size
    }

    fun debug_resetMeter() {
        meterDataStore.set(KEY_PAYWALL_STORE, mutableMapOf())
    }

    fun numberOfRemainingFreeArticles(): Int {
        // Clamped at zero, so 3 allowed with 5 used reports 0 rather than -2.
        return (meterConfig.freeArticlesPerPeriod - numberOfUsedFreeArticles()).coerceAtLeast(0)
    }

    fun getRemainingFreeArticlesStateText(): String {
        return meterConfig.freeArticlesFormatString.formattedForCount(numberOfRemainingFreeArticles())
    }

    @Suppress("UNCHECKED_CAST")
    fun useFreeArticle(uuid: UUID) {
        // Once no free articles remain, the call returns without storing the id.
        if (areAllFreeArticlesUsed) {
            return
        }

        val persistedValues = checkedPersistedValues()
        val usedArticles = persistedValues[KEY_USED_UUIDS] as Array<String>? ?: arrayOf()
        persistedValues[KEY_USED_UUIDS] = usedArticles + uuid.toString()
        // Refreshing the date marks the map as belonging to the current month, so later reads keep
        // it.
        persistedValues[KEY_CALENDAR_PERIOD_DATE] = clock.getCurrentDate().time
        meterDataStore.set(KEY_PAYWALL_STORE, persistedValues)
    }

    val areAllFreeArticlesUsed: Boolean
        get() = (numberOfRemainingFreeArticles() == 0)

    fun getFreeArticlesPerPeriod(): Int {
        return meterConfig.freeArticlesPerPeriod
    }

    fun getGetAccessText(): String? {
        return meterConfig.getAccessString
    }

    /**
     * Runs on construction, so each meter instance starts its own timer chain.
     */
    init {
        scheduleTimerToNotifyWhenPeriodChanges()
    }
}
