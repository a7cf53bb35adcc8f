// Stand-in for the maker's ember trade message OrderReplaceRequest.
package lansaren.ember.message.trade;

public interface OrderReplaceRequest extends OrderEntryRequest {

    boolean hasOriginalOrderId();

    CharSequence getOriginalOrderId();
}
