// Stand-in for the maker's anvil Disposable: a resource with open() and an unchecked close().
package lansaren.anvil.util;

public interface Disposable extends AutoCloseable {

    void open();

    @Override
    void close();
}
