// Stand-in for the maker's TimeBase TypeLoader: picks the class a stored message type is read into.
package lansaren.qsrv.hf.pub;

public interface TypeLoader {

    /** Returns the class for the stored type name, or null to skip messages of that type. */
    Class<?> load(String typeName);
}
