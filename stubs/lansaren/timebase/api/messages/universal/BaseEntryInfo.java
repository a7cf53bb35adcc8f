// Stand-in for the maker's TimeBase BaseEntryInfo: one entry of a market data package.
package lansaren.timebase.api.messages.universal;

public interface BaseEntryInfo {

    /** The exchange, as an alphanumeric code. */
    long getExchangeId();
}
