// Stand-in for the maker's UI L2PackageDto: a batch of order book entries for one symbol.
package lansaren.cwui.dto;

import java.util.ArrayList;
import java.util.List;

public class L2PackageDto {

    private long timestamp;
    private String securityId;
    private L2PackageType type;
    private List<L2EntryDto> entries = new ArrayList<>();
    private long sequenceNumber;

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(final long timestamp) {
        this.timestamp = timestamp;
    }

    public String getSecurityId() {
        return securityId;
    }

    public void setSecurityId(final String securityId) {
        this.securityId = securityId;
    }

    public L2PackageType getType() {
        return type;
    }

    public void setType(final L2PackageType type) {
        this.type = type;
    }

    public List<L2EntryDto> getEntries() {
        return entries;
    }

    public void setEntries(final List<L2EntryDto> entries) {
        this.entries = entries;
    }

    public long getSequenceNumber() {
        return sequenceNumber;
    }

    public void setSequenceNumber(final long sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }
}
