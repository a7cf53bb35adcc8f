// Stand-in for the maker's anvil CloseHelper: closes resources, skipping nulls.
package lansaren.anvil.util;

public final class CloseHelper {

    private CloseHelper() {
    }

    public static void close(final AutoCloseable... resources) {
        if (resources == null) {
            return;
        }
        RuntimeException failure = null;
        for (final AutoCloseable resource : resources) {
            if (resource != null) {
                try {
                    resource.close();
                } catch (final Exception e) {
                    if (failure == null) {
                        failure = new RuntimeException(e);
                    } else {
                        failure.addSuppressed(e);
                    }
                }
            }
        }
        if (failure != null) {
            throw failure;
        }
    }
}
