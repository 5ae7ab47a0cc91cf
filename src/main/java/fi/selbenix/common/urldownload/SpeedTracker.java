package fi.selbenix.common.urldownload;

import android.os.SystemClock;

import fi.selbenix.common.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Automatically updates its data model with incoming byte count data
 * based on follow rules:
 * 
 * - Maximum data model duration is 2 seconds
 * - Minimum time delta between added byte value timestamps is 0.1 seconds
 * - Byte values can only increase in value
 * - New points to be added cannot be previous to points in the data model
 * - "NOW" is assumed to mean the device's current monotonic time as measured by SystemClock
 */
public class SpeedTracker {

    // Timestamps are recorded in milliseconds
    private static final double TIMESTAMP_TO_SECONDS = 1000.0;

    /**
     * Immutable sample pairing a monotonic timestamp with a cumulative byte count. The constructor
     * rejects a non-positive timestamp and a negative byte value.
     */
    public class DataPoint {
        private long mTimestampMillis;
        private long mByteValue;

        /**
         * Timestamps will be recorded internally in milliseconds
         *
         * @param timestampMillis Timestamp in milliseconds
         * @param byteValue Value describing number of bytes
         */
        private DataPoint(long timestampMillis, long byteValue) {
            if (timestampMillis <= 0) {
                throw new IllegalArgumentException("Timestamp must be positive");
            }

            if (byteValue < 0) {
                throw new IllegalArgumentException("Byte value must be non-negative");
            }

            mTimestampMillis = timestampMillis;
            mByteValue = byteValue;
        }

        public long getByteValue() {
            return mByteValue;
        }

        public long getTimestamp() {
            return mTimestampMillis;
        }
    }

    // When you're adding byte values, you need to make sure
    // the byte values aren't just re-sent values from the previous read
    // and that the duration between the two is not ridiculously short.
    private double mMinimumTimeDelta;
    private double mTimeWindowDuration;

    private List<DataPoint> mDataPoints;

    public SpeedTracker() {
        mDataPoints = new ArrayList<SpeedTracker.DataPoint>();

        // Default time window duration
        mTimeWindowDuration = 2.0;

        // Default minimum time delta required to register a new data point.
        // Network card byte updates can come in fast, and any value shorter
        // than this will be ignored.
        //
        // You'll want to tune this based on who updates you with the information.
        mMinimumTimeDelta = 0.1;
    }
    
    /**
     * Useful wrapper for calling addCurrentByteCount:(long)byteCount
     * at the location to avoid the need to call elapsedRealtime.
     * 
     * @param byteCount Long, same as non-wrapper method
     */
    public void addCurrentByteCount(long byteCount) {
        // elapsedRealtime is monotonic and keeps counting through deep sleep, so wall-clock
        // changes cannot reorder points.
        addCurrentByteCount(byteCount, SystemClock.elapsedRealtime());
    }

    /**
     * Current speed as a double value (bytes/second) obtained by
     * dividing the byte delta between the first and last data points
     * by the time between them
     *
     * @return double Speed in bytes/second
     */
    public double getCurrentSpeed() {
        // At least two points are needed to get a time span. With an empty or single-point window
        // the speed is 0.
        if (mDataPoints.size() < 2) {
            return 0;
        }

        DataPoint firstDataPoint = mDataPoints.get(0);
        DataPoint lastDataPoint = mDataPoints.get(mDataPoints.size() - 1);

        // A zero duration is not caught here and would divide to infinity or NaN. The minimum
        // delta in addCurrentByteCount only prevents it while mMinimumTimeDelta is above 0.
        double durationInMilliseconds = (lastDataPoint.getTimestamp() - firstDataPoint.getTimestamp());
        if (durationInMilliseconds < 0) {
            Log.warn("Suspicious speed duration " + durationInMilliseconds);
            return 0;
        }

        double bytesDelta = lastDataPoint.getByteValue() - firstDataPoint.getByteValue();
        if (bytesDelta < 0) {
            Log.warn("Suspicious byte delta " + bytesDelta);
            return 0;
        }

        // Timestamps are in milliseconds, so the duration is converted to seconds. For example,
        // 50000 bytes over 500 ms gives 50000 / 0.5 = 100000 bytes per second.
        return (bytesDelta / (durationInMilliseconds / TIMESTAMP_TO_SECONDS));
    }

    /**
     * Adds current byte count and a timestamp of current time
     * to the speed data. Byte count must not be smaller than the earlier
     * byte count and timestamp must not be earlier than the earlier one.
     *
     * Points will only be added if the minimum time delta
     * between timestamps has been exceeded
     *
     * @param byteCount Long value of number of bytes
     * @param timestamp Long Timestamp in milliseconds
     */
    private void addCurrentByteCount(long byteCount, long timestamp) {

        // Get the most recent data point
        DataPoint lastDataPoint = null;

        if (mDataPoints.size() > 0) {
            lastDataPoint = mDataPoints.get(mDataPoints.size() - 1);
        }

        // Do nothing if minimum time delta is not exceeded
        if (lastDataPoint != null && ((timestamp - lastDataPoint.getTimestamp()) / TIMESTAMP_TO_SECONDS) < mMinimumTimeDelta) {
            return;
        }

        // Error: Did not receive an ascending timestamp
        if (lastDataPoint != null && timestamp < lastDataPoint.getTimestamp()) {
            Log.error("Timestamp wasn't in ascending order");
            return;
        }
        
        // Error: byte count cannot be smaller than earlier value
        if (lastDataPoint != null && byteCount < lastDataPoint.getByteValue()) {
            Log.error("Byte count cannot decrease");
            return;
        }
        
        // Record the data points
        DataPoint newPoint = new DataPoint(timestamp, byteCount);
        mDataPoints.add(newPoint);

        // Keep only recent enough information in the data frame
        List<DataPoint> deletablePoints = new ArrayList<SpeedTracker.DataPoint>();
        // Points are added in ascending timestamp order, so pruning stops at the first point
        // inside the window. The new point has age 0 and is therefore never removed.
        for (DataPoint detalObject : mDataPoints) {
            if (((timestamp - detalObject.getTimestamp()) / TIMESTAMP_TO_SECONDS) > mTimeWindowDuration) {
                deletablePoints.add(detalObject);
                continue;
            }

            // Break as soon as we find an item that is recent enough
            // (asssuming they're in order)
            break;
        }

        // Do the actual delete
        mDataPoints.removeAll(deletablePoints);
    }

    /**
     * Resets all data points from data model
     */
    public void reset() {
        mDataPoints.clear();
    }
    
    /**
     * Sets minimum delay between two data points where they're considered
     * to be valid. This can be used to ignore obviously invalid data points
     * when adding them to the data model.
     *
     * This will ignore new byte count values that occur too quickly one after
     * another (as there's no guarantee of a new data point with a carbon
     * applied byte count value almost immediately)
     *
     * @param minimumDelta Delta in seconds (default 0.1)
     */
    public void setMinimumTimeDelta(double minimumDelta) {
        mMinimumTimeDelta = minimumDelta;
    }

    /**
     * Time duration for data points. Older points than this duration
     * (based on timestamp) will be automatically removed from the data model
     *
     * @param duration In seconds
     */
    public void setTimeWindowDuration(double duration) {
        mTimeWindowDuration = duration;
    }
}
