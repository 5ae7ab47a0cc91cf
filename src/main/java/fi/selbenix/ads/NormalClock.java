package fi.selbenix.ads;

import fi.selbenix.ads.interfaces.Clock;

import java.util.Date;

/**
 * Clock that reads the system time.
 */
public class NormalClock implements Clock {
    @Override
    public Date getCurrentDate() {
        // Each call returns a new Date, so no caller sees another's instance.
        return new Date();
    }
}
