// Stand-in for the maker's TimeBase PackageHeader: a market data package (snapshot or increment) for one symbol.
package lansaren.timebase.api.messages.universal;

import lansaren.qsrv.hf.pub.InstrumentMessage;
import lansaren.timebase.api.messages.InstrumentType;
import lansaren.timebase.api.messages.MarketMessageInfo;
import lansaren.util.collections.generated.ObjectArrayList;
import lansaren.util.collections.generated.ObjectList;

public class PackageHeader extends InstrumentMessage implements PackageHeaderInfo, MarketMessageInfo {

    private PackageType packageType;
    private InstrumentType instrumentType;
    private long sequenceNumber = Long.MIN_VALUE;
    private ObjectList<BaseEntryInfo> entries = new ObjectArrayList<>();

    @Override
    public PackageType getPackageType() {
        return packageType;
    }

    public void setPackageType(final PackageType packageType) {
        this.packageType = packageType;
    }

    public InstrumentType getInstrumentType() {
        return instrumentType;
    }

    public void setInstrumentType(final InstrumentType instrumentType) {
        this.instrumentType = instrumentType;
    }

    @Override
    public boolean hasSequenceNumber() {
        return sequenceNumber != Long.MIN_VALUE;
    }

    @Override
    public long getSequenceNumber() {
        return sequenceNumber;
    }

    public void setSequenceNumber(final long sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    @Override
    public ObjectList<BaseEntryInfo> getEntries() {
        return entries;
    }

    public void setEntries(final ObjectList<BaseEntryInfo> entries) {
        this.entries = entries;
    }
}
