/*
 * Keeps a fixed-size rolling history of one counter at four bucket widths at once. Every value
 * passed to add goes to each Period, which sums points into its current bucket. Once the bucket
 * holds its set number of points, the Period stores the bucket's average, minimum and maximum in a
 * ring of slots. Readers pick a Period by resolution, then either copy the whole ring oldest first
 * or read the newest completed bucket.
 */
package lansaren.ember.monitor.impl.services.counter;

import lansaren.anvil.util.annotation.Timestamp;
import lansaren.ember.monitor.impl.models.dto.counter.CounterResolution;

import java.util.Arrays;

final class CounterHistory {

    private final Period[] periods;

    public CounterHistory() {
        // Each pair is (slot count, points per bucket), so with one add per tick these keep 60,
        // 300, 3600 and 86400 ticks of history.
        this.periods = new Period[] {
                new Period(60, 1),   // 60 ticks 1 sec
                new Period(60, 5),   // 60 ticks 5 sec
                new Period(60, 60),  // 60 ticks 1 min
                new Period(48, 1800) // 48 ticks 30 min
        };
    }

    public void add(@Timestamp long timestamp, long value) {
        Period[] periods = this.periods;
        for (Period period : periods) {
            period.add(timestamp, value);
        }
    }

    /**
     * The resolution's ordinal is used directly as the array index, so the enum order must follow
     * the order of periods above; an ordinal of 4 or more throws ArrayIndexOutOfBoundsException.
     */
    public Period getPeriod(CounterResolution resolution) {
        return periods[resolution.ordinal()];
    }

    public final class Period {

        private final int buckets;
        private final int bucketSize;

        private final long[] avg;
        private final long[] min;
        private final long[] max;

        @Timestamp
        private final long[] timestamps;

        // Policy: bucket has timestamp and value when it's full

        private int points = 0; // points in current bucket
        private int cursor = 0; // current bucket index
        private boolean full; // array full flag

        private long bucketTotal = 0; // current bucket total
        private long bucketMin = Long.MAX_VALUE; // current bucket min
        private long bucketMax = Long.MIN_VALUE; // current bucket max

        public Period(int buckets, int bucketSize) {
            this.buckets = buckets;
            this.bucketSize = bucketSize;
            this.timestamps = new long[buckets];
            this.avg = new long[buckets];
            this.min = new long[buckets];
            this.max = new long[buckets];
        }

        /**
         * Every call counts as one point whatever its timestamp; the stored bucket takes the
         * timestamp of the point that completes it.
         */
        public void add(@Timestamp long timestamp, long value) {
            bucketTotal += value;
            bucketMin = Math.min(bucketMin, value);
            bucketMax = Math.max(bucketMax, value);
            if (++points == bucketSize) {
                points = 0;

                // store completed bucket and advance to next slot
                timestamps[cursor] = timestamp;
                // Integer division by the bucket size truncates: points 1, 2, 3, 4, 6 in a
                // five-point bucket sum to 16 and store 16 / 5 = 3.
                avg[cursor] = bucketTotal / bucketSize;
                min[cursor] = bucketMin;
                max[cursor] = bucketMax;

                // reset accumulators
                bucketTotal = 0;
                bucketMin = Long.MAX_VALUE;
                bucketMax = Long.MIN_VALUE;

                // After the last slot is written the cursor wraps to 0, so the oldest slot is
                // overwritten next; full stays true from then on.
                if (++cursor == buckets) {
                    cursor = 0;
                    full = true;
                }
            }
        }

        // true when no points are pending in the current bucket, i.e. the last bucket has just been completed
        public boolean isCurrentBucketEmpty() {
            return points == 0;
        }

        @Timestamp
        public long[] getTimestamps() {
            return getArray(timestamps);
        }

        public long[] getAvg() {
            return getArray(avg);
        }

        public long[] getMin() {
            return getArray(min);
        }

        public long[] getMax() {
            return getArray(max);
        }

        @Timestamp
        public long getLastTimestamp() {
            return getLast(timestamps);
        }

        public long getLastAvg() {
            return getLast(avg);
        }

        public long getLastMin() {
            return getLast(min);
        }

        public long getLastMax() {
            return getLast(max);
        }

        private long getLast(long[] array) {
            // The newest completed bucket sits just before the cursor, or in the last slot when
            // the cursor is 0; before any bucket completes this reads the array's zero default, so
            // a timestamp of 0 here means no bucket yet.
            return array[(cursor == 0 ? buckets : cursor) - 1];
        }

        private long[] getArray(long[] array) {
            // Returns a copy, oldest bucket first: once full, the slot at the cursor is the
            // oldest, so with 4 slots and cursor 1 the result is slots 1, 2, 3, 0. Before that,
            // only the first cursor slots hold data.
            if (full) {
                long[] newArray = new long[buckets];
                System.arraycopy(array, cursor, newArray, 0, buckets - cursor);
                System.arraycopy(array, 0, newArray, buckets - cursor, cursor);
                return newArray;
            }

            return Arrays.copyOf(array, cursor);
        }
    }
}
