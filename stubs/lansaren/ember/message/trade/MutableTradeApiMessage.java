// Stand-in for the maker's ember trade message MutableTradeApiMessage.
package lansaren.ember.message.trade;

public interface MutableTradeApiMessage extends TradeApiMessage {

    void setSequence(long sequence);

    void setDestinationId(long destinationId);
}
