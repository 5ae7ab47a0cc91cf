package fi.selbenix.maggio.library.paywall

/**
 * Specifies calendar periods for paywall meter configuration.
 */
public enum class PaywallMeterConfigCalendarPeriod {
    /**
     * Represents invalid/unknown period.
     */
    INVALID,

    /**
     * Specifies day period.
     */
    DAY,

    /**
     * Specifies week period.
     */
    WEEK,

    /**
     * Specifies month period.
     */
    MONTH
}
