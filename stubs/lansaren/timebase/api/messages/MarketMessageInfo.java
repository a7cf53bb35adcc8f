// Stand-in for the maker's TimeBase MarketMessageInfo: marks a market data message.
package lansaren.timebase.api.messages;

public interface MarketMessageInfo {
}
