// Stand-in for the maker's ember trade message TradeApiMessage (common header of trade requests and events).
package lansaren.ember.message.trade;

import lansaren.ember.message.common.ApiMessage;
import lansaren.util.collections.generated.ObjectList;

public interface TradeApiMessage extends ApiMessage {

    boolean hasSequence();

    long getSequence();

    boolean hasSourceId();

    long getSourceId();

    boolean hasDestinationId();

    long getDestinationId();

    boolean hasAttributes();

    ObjectList<CustomAttribute> getAttributes();
}
