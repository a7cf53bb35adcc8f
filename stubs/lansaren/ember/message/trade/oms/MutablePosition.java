// Stand-in for the maker's ember position entry MutablePosition.
package lansaren.ember.message.trade.oms;

import lansaren.ember.message.common.MessageJson;

import java.util.Objects;

public class MutablePosition implements Position {

    private String path;
    private long size = MessageJson.DECIMAL64_NULL;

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
    public String toString() {
        return new MessageJson().text("path", path).decimal("size", size).toString();
    }
}
