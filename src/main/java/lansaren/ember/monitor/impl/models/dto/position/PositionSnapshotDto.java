package lansaren.ember.monitor.impl.models.dto.position;

import java.util.List;

/**
 * Positions of one projection: all rows when snapshot is true, else only the rows that changed.
 */
public class PositionSnapshotDto {

    /**
     * Unset, this is false, so a message that omits it is read as carrying only the changed rows.
     */
    private boolean snapshot;
    private List<PositionDto> positions;

    public boolean isSnapshot() {
        return snapshot;
    }

    public void setSnapshot(boolean snapshot) {
        this.snapshot = snapshot;
    }

    public List<PositionDto> getPositions() {
        return positions;
    }

    public void setPositions(List<PositionDto> positions) {
        this.positions = positions;
    }
}
