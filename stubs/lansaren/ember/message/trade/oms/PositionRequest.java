// Stand-in for the maker's ember position message PositionRequest.
package lansaren.ember.message.trade.oms;

import lansaren.ember.message.common.ApiMessage;

public interface PositionRequest extends ApiMessage {

    boolean hasRequestId();

    boolean hasSourceId();

    boolean hasProjection();

    CharSequence getProjection();
}
