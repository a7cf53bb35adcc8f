// Stand-in for the maker's anvil LangUtil: rethrows any Throwable without declaring it.
package lansaren.anvil.util;

public final class LangUtil {

    private LangUtil() {
    }

    public static void rethrowUnchecked(final Throwable error) {
        LangUtil.<RuntimeException>sneakyThrow(error);
    }

    @SuppressWarnings("unchecked")
    private static <E extends Throwable> void sneakyThrow(final Throwable error) throws E {
        throw (E) error;
    }
}
