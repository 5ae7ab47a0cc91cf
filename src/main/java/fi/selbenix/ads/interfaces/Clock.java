package fi.selbenix.ads.interfaces;

import java.util.Date;

/**
 * A simple interface for getting the current time.
 */
public interface Clock {

    /**
     * Returns a Date object representing the current time.
     *
     * @return current date
     */
    Date getCurrentDate();
}
