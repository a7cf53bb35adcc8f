// Stand-in for the maker's ember message BinaryMessage.
package lansaren.ember.message.trade.oms;

public interface BinaryMessage {
}
