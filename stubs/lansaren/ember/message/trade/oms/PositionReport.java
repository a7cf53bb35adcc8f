// Stand-in for the maker's ember position message PositionReport.
package lansaren.ember.message.trade.oms;

public interface PositionReport {

    boolean hasRequestId();

    CharSequence getRequestId();

    boolean isFound();

    boolean isLast();
}
