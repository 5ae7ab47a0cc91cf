package fi.selbenix.common.networking;

import fi.selbenix.common.Mutable;

import java.util.Random;

public class DownloadRetry {
    
    /**
     * Delays are in seconds. The clamp keeps the base delay within 2 to 8 before jitter, though
     * one doubling from 8 can still reach 16.
     */
    private static final int MIN_RETRY_DELAY = 2;
    private static final int MAX_RETRY_DELAY = 8;
    
    private static final int MAX_TRY_COUNT = 5;
    
    private int mRetryCount = 0;
    private float mRetryDelayInSeconds = 0;
    private long mPreviousBytesReceived = 0;
    
    /**
     * Base delay goes 2, 4, 8, 16, then 8 on every later call. Jitter adds up to half the base, so
     * a base of 4 gives a result between 4 and 6.
     */
    private Float jitteredRetryDelay() {
        
        if (mRetryDelayInSeconds < MIN_RETRY_DELAY) {
            mRetryDelayInSeconds = MIN_RETRY_DELAY;
        } else if (mRetryDelayInSeconds > MAX_RETRY_DELAY) {
            mRetryDelayInSeconds = MAX_RETRY_DELAY;
        } else {
            mRetryDelayInSeconds *= 2;
        }

        float rnd = new Random().nextFloat();
        return mRetryDelayInSeconds + (0.5f * mRetryDelayInSeconds * rnd);
    }

    /**
     * @param retryDelay Mutable float that will hold the retry delay
     * @return boolean indicating whether operation should be retried at all or not
     */
    public boolean shouldRetry(Mutable<Float> retryDelay) {
        // The count is incremented before the check, so with MAX_TRY_COUNT 5 this returns true
        // four times and false from the fifth call on. The counter is never reset.
        if (++mRetryCount >= MAX_TRY_COUNT)
        {
            return false;
        }
        
        retryDelay.setValue(jitteredRetryDelay());
        return true;
    }

    /**
     * @param receivedBytes Number of bytes currently received
     * @param retryDelay Mutable float that will hold the retry delay even for 0
     * @return boolean indicating whether operation should be retried at all or not
     */
    public boolean shouldRetry(long receivedBytes, Mutable<Float> retryDelay) {
        // Any change in received bytes counts as progress and gives an immediate retry with zero
        // delay, without touching the retry count or the backoff. Only a stalled byte count uses
        // up a try.
        if (mPreviousBytesReceived != receivedBytes) {
            mPreviousBytesReceived = receivedBytes;
            retryDelay.setValue(Float.valueOf(0));
            return true;
        }
        
        return shouldRetry(retryDelay);
    }

    public static boolean isRetryableFailureHTTPStatus(int httpStatus) {
        // Retries any 5xx, 429 Too Many Requests, and status 0, which is the value used when no
        // HTTP status was received.
        return ((httpStatus / 100) == 5 || httpStatus == 429 || httpStatus == 0);
    }

}
