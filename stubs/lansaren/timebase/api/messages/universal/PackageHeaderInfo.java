// Stand-in for the maker's TimeBase PackageHeaderInfo: a market data package for one symbol.
package lansaren.timebase.api.messages.universal;

import lansaren.util.collections.generated.ObjectList;

public interface PackageHeaderInfo {

    ObjectList<BaseEntryInfo> getEntries();

    long getTimeStampMs();

    CharSequence getSymbol();

    PackageType getPackageType();

    boolean hasSequenceNumber();

    long getSequenceNumber();
}
