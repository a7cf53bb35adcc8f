// Stand-in for the maker's ember position entry: the projection's key values joined by '/' (its
// path, e.g. "APICLI1/BTCUSD" in projection "Source/Symbol") and the position's size.
package lansaren.ember.message.trade.oms;

public interface Position {

    CharSequence getPath();

    long getSize();
}
