// Stand-in for the maker's TimeBase message enum QuoteSide.
package lansaren.timebase.api.messages;

public enum QuoteSide {
    BID,
    ASK
}
