// Stand-in for the maker's ObjectArrayList: an ArrayList that is an ObjectList.
package lansaren.util.collections.generated;

import java.util.ArrayList;

public class ObjectArrayList<E> extends ArrayList<E> implements ObjectList<E> {

    private static final long serialVersionUID = 1L;

    public ObjectArrayList() {
    }

    public ObjectArrayList(final int capacity) {
        super(capacity);
    }

    @Override
    public E getObjectNoRangeCheck(final int index) {
        return get(index);
    }
}
