package lansaren.ember.monitor.impl.models.dto.position;

import java.util.List;

/**
 * Position counters of one projection: all rows when snapshot is true, else only the rows that
 * changed.
 */
public class PositionsCounterSnapshotDto {

    /**
     * This defaults to false, so only a message that sets it is read as the full set of rows.
     */
    private boolean snapshot;
    private List<PositionsCounterDto> positionsCounters;

    public boolean isSnapshot() {
        return snapshot;
    }

    public void setSnapshot(boolean snapshot) {
        this.snapshot = snapshot;
    }

    public List<PositionsCounterDto> getPositionsCounters() {
        return positionsCounters;
    }

    /**
     * The list is stored by reference, not copied.
     */
    public void setPositionsCounters(List<PositionsCounterDto> positionsCounters) {
        this.positionsCounters = positionsCounters;
    }
}
