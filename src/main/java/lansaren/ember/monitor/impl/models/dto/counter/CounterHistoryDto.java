package lansaren.ember.monitor.impl.models.dto.counter;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Buckets of one counter, oldest first: timestamps[i] goes with avg[i], min[i] and max[i]. Min and
 * max are left out at resolutions that do not keep them.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class CounterHistoryDto {

    private int id;
    private String label;
    /**
     * The arrays run parallel by index, but nothing here checks that their lengths match; whoever
     * sets them must keep the lengths equal.
     */
    private long[] timestamps;
    private long[] avg;
    /**
     * Because of NON_NULL, a null min or max is dropped from the JSON rather than written as null.
     */
    private long[] min;
    private long[] max;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public long[] getTimestamps() {
        return timestamps;
    }

    public void setTimestamps(long[] timestamps) {
        this.timestamps = timestamps;
    }

    public long[] getAvg() {
        return avg;
    }

    public void setAvg(long[] avg) {
        this.avg = avg;
    }

    public long[] getMin() {
        return min;
    }

    public void setMin(long[] min) {
        this.min = min;
    }

    public long[] getMax() {
        return max;
    }

    public void setMax(long[] max) {
        this.max = max;
    }
}
