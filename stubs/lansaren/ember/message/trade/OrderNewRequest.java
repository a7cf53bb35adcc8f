// Stand-in for the maker's ember trade message OrderNewRequest.
package lansaren.ember.message.trade;

public interface OrderNewRequest extends OrderEntryRequest {
}
