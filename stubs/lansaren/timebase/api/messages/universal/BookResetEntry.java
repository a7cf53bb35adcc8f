// Stand-in for the maker's TimeBase BookResetEntry: clears one side of a book, or both when the side is null.
package lansaren.timebase.api.messages.universal;

import lansaren.timebase.api.messages.DataModelType;
import lansaren.timebase.api.messages.QuoteSide;

public class BookResetEntry extends BaseEntry {

    private QuoteSide side;
    private DataModelType modelType;

    public QuoteSide getSide() {
        return side;
    }

    public void setSide(final QuoteSide side) {
        this.side = side;
    }

    public DataModelType getModelType() {
        return modelType;
    }

    public void setModelType(final DataModelType modelType) {
        this.modelType = modelType;
    }
}
