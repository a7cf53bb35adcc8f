// Stand-in for the maker's ember position message PositionSnapshot.
package lansaren.ember.message.trade.oms;

public interface PositionSnapshot {
}
