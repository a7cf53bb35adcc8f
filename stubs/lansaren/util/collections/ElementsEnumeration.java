// Stand-in for the maker's ElementsEnumeration: a reusable enumeration of a map's values; reset() rewinds.
package lansaren.util.collections;

public interface ElementsEnumeration<E> {

    void reset();

    boolean hasMoreElements();

    E nextElement();
}
