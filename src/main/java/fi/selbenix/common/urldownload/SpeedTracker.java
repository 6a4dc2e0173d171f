/*
 * Estimates transfer speed in bytes per second from cumulative byte counts sampled over a sliding
 * time window. addCurrentByteCount records (elapsed realtime ms, byte count) points in ascending
 * order. Points that come too soon after the last one are thrown away, and points older than the
 * window are pruned from the front. getCurrentSpeed divides the byte difference between the first
 * and last points by the time between them. reset clears the points, for example before a new
 * transfer starts.
 */
package fi.selbenix.common.urldownload;

import android.os.SystemClock;

import fi.selbenix.common.Log;

import java.util.ArrayList;
import java.util.List;

public class SpeedTracker {

    private List<DataPoint> mDataPoints = new ArrayList<DataPoint>();

    // The duration of the window from end to beginning (in seconds)
    private double mTimeWindowDuration = 2.0;

    // The minimum time delta required for the tracker to record a new point (in seconds)
    private double mMinimumTimeDelta = 0.10; // 100ms

    private static final double TIMESTAMP_TO_SECONDS = 1000.0;

    public void addCurrentByteCount(long byteCount)
    {
        // Uses SystemClock.elapsedRealtime, which is not affected by wall-clock changes and is
        // positive, as DataPoint requires.
        addCurrentByteCount(byteCount, SystemClock.elapsedRealtime());
    }

    private void addCurrentByteCount(long byteCount, long timestamp)
    {
        DataPoint lastPoint = (mDataPoints.size() > 0) ? mDataPoints.get(mDataPoints.size() - 1)
                                                       : null;
        // Example: the last point is at 5000 ms and a new one arrives at 5050 ms. 50 / 1000 = 0.05
        // s, which is below 0.10 s, so the new point is dropped.
        if ((lastPoint != null) && ((timestamp - lastPoint.getTimestamp()) / TIMESTAMP_TO_SECONDS) < mMinimumTimeDelta) {
            // Minimum duration requirement not being met, just drop the point on the floor.
            return;
        } else if ((lastPoint != null) && (timestamp < lastPoint.getTimestamp())) {
            Log.error("Timestamp wasn't in ascending order");
            return;
        } else if ((lastPoint != null) && (byteCount < lastPoint.getByteValue())) {
            Log.error("Byte count cannot decrease");
            return;
        }
        DataPoint newPoint = new DataPoint(timestamp, byteCount);

        mDataPoints.add(newPoint);
        // Remove all data points that are too old for our window
        ArrayList<DataPoint> outdatedPoints = new ArrayList<DataPoint>();
        // The list is in ascending time order, so the loop stops at the first point inside the
        // window. Example: points at 1000, 2000 and 3500 ms with 3500 as now give ages of 2.5, 1.5
        // and 0 s. Only the first point, older than 2 s, is removed.
        for (DataPoint point : mDataPoints) {
            double durationFromNow = (timestamp - point.getTimestamp()) / TIMESTAMP_TO_SECONDS;
            if (durationFromNow > mTimeWindowDuration) {
                outdatedPoints.add(point);
            } else {
                break;
            }
        }
        mDataPoints.removeAll(outdatedPoints);
    }

    public double getCurrentSpeed()
    {
        // At least two points are needed for a time span; with zero or one point the speed is 0.
        if (mDataPoints.size() < 2) {
            return 0;
        }

        // Calculate duration
        DataPoint first = mDataPoints.get(0);
        DataPoint last = mDataPoints.get(mDataPoints.size() - 1);
        double duration = last.getTimestamp() - first.getTimestamp();
        if (duration < 0) {
            Log.warn("Suspicious speed duration " + duration);
            return 0;
        }

        // Calculate added byte count
        double bytesDelta = last.getByteValue() - first.getByteValue();
        if (bytesDelta < 0) {
            Log.warn("Suspicious byte delta " + bytesDelta);
            return 0;
        }

        // Duration is in milliseconds, so it is turned into seconds here. Example: first point
        // (1000 ms, 0 bytes), last point (3000 ms, 500000 bytes) gives 500000 / 2.0 = 250000 B/s.
        // Points with the same timestamp cannot be stored, because of the minimum delta, so the
        // duration is not 0.
        return bytesDelta / (duration / TIMESTAMP_TO_SECONDS);
    }

    public void reset()
    {
        mDataPoints.clear();
    }

    public void setTimeWindowDuration(double timeWindowDuration)
    {
        // In seconds. Takes effect on the next added point, which prunes the list with the new
        // window.
        mTimeWindowDuration = timeWindowDuration;
    }

    public void setMinimumTimeDelta(double minimumTimeDelta)
    {
        // In seconds. A value of 0 or less turns off the drop check, apart from points with
        // earlier timestamps.
        mMinimumTimeDelta = minimumTimeDelta;
    }

    public class DataPoint
    {
        private long mTimestampMillis;
        private long mByteValue;

        /**
         * Rejects a timestamp of 0 or less and a negative byte count, so stored points always have
         * positive times and non-negative counts.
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

        public long getTimestamp() {
            return mTimestampMillis;
        }

        public long getByteValue()
        {
            return mByteValue;
        }
    }
}
