// Stand-in for the maker's ember position message MutablePositionReport.
package lansaren.ember.message.trade.oms;

import lansaren.ember.message.common.MessageJson;

import java.util.Objects;

public class MutablePositionReport implements PositionReport {

    private String requestId;
    private boolean found;
    private boolean last;
    private long destinationId = Long.MIN_VALUE;

    public MutablePositionReport() {
    }

    public MutablePositionReport(final PositionReport source) {
        setRequestId(source.getRequestId());
        this.found = source.isFound();
        this.last = source.isLast();
    }

    @Override
    public boolean hasRequestId() {
        return requestId != null;
    }

    @Override
    public CharSequence getRequestId() {
        return requestId;
    }

    public void setRequestId(final CharSequence requestId) {
        this.requestId = Objects.toString(requestId, null);
    }

    @Override
    public boolean isFound() {
        return found;
    }

    public void setFound(final boolean found) {
        this.found = found;
    }

    @Override
    public boolean isLast() {
        return last;
    }

    public void setLast(final boolean last) {
        this.last = last;
    }

    public void setDestinationId(final long destinationId) {
        this.destinationId = destinationId;
    }

    @Override
    public String toString() {
        return new MessageJson(this)
                .text("requestId", requestId)
                .alphanumeric("destinationId", destinationId)
                .flag("found", found)
                .flag("last", last)
                .toString();
    }
}
