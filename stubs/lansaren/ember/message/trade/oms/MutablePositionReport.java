// Stand-in for the maker's ember position message MutablePositionReport.
package lansaren.ember.message.trade.oms;

import lansaren.ember.message.common.MessageJson;

import java.util.Objects;

public class MutablePositionReport implements PositionReport {

    private String requestId;
    private String projection;
    private String path;
    private long size = MessageJson.DECIMAL64_NULL;
    private boolean found;
    private boolean last;
    private long destinationId = Long.MIN_VALUE;

    public MutablePositionReport() {
    }

    public MutablePositionReport(final PositionReport source) {
        setRequestId(source.getRequestId());
        setProjection(source.getProjection());
        setPath(source.getPath());
        this.size = source.getSize();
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
    public CharSequence getProjection() {
        return projection;
    }

    public void setProjection(final CharSequence projection) {
        this.projection = Objects.toString(projection, null);
    }

    @Override
    public CharSequence getPath() {
        return path;
    }

    public void setPath(final CharSequence path) {
        this.path = Objects.toString(path, null);
    }

    @Override
    public long getSize() {
        return size;
    }

    public void setSize(final long size) {
        this.size = size;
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
                .text("projection", projection)
                .text("path", path)
                .decimal("size", size)
                .flag("found", found)
                .flag("last", last)
                .toString();
    }
}
