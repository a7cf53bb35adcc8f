// Stand-in for the maker's ember position message PositionRequest.
package lansaren.ember.message.trade.oms;

import lansaren.ember.message.common.ApiMessage;

public interface PositionRequest extends ApiMessage {

    boolean hasRequestId();

    CharSequence getRequestId();

    boolean hasSourceId();

    long getSourceId();

    boolean hasProjection();

    CharSequence getProjection();
}
