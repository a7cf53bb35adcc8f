// Stand-in for the maker's ParentIgnoringTypeLoader: reads a stored type into the class of that very name
// (not a parent's); a type with no such class gives null, so its messages are skipped.
package lansaren.ember.timebase.util;

import lansaren.qsrv.hf.pub.TypeLoader;

public final class ParentIgnoringTypeLoader implements TypeLoader {

    public static final ParentIgnoringTypeLoader INSTANCE = new ParentIgnoringTypeLoader();

    private ParentIgnoringTypeLoader() {
    }

    @Override
    public Class<?> load(final String typeName) {
        try {
            return Class.forName(typeName);
        } catch (final ClassNotFoundException e) {
            return null;
        }
    }
}
