// Stand-in for the maker's ember position message PositionReport.
package lansaren.ember.message.trade.oms;

public interface PositionReport extends Position {

    boolean hasRequestId();

    CharSequence getRequestId();

    CharSequence getProjection();

    boolean isFound();

    boolean isLast();
}
