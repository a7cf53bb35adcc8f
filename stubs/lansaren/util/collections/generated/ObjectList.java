// Stand-in for the maker's ObjectList: an indexed list of objects.
package lansaren.util.collections.generated;

import java.util.List;

public interface ObjectList<E> extends List<E> {

    E getObjectNoRangeCheck(int index);
}
