// Stand-in for the maker's anvil OpenHelper: opens resources in order, skipping nulls.
package lansaren.anvil.util;

public final class OpenHelper {

    private OpenHelper() {
    }

    public static void open(final Disposable... resources) {
        if (resources == null) {
            return;
        }
        for (int i = 0; i < resources.length; i++) {
            if (resources[i] == null) {
                continue;
            }
            try {
                resources[i].open();
            } catch (final RuntimeException | Error e) {
                for (int j = i - 1; j >= 0; j--) {
                    try {
                        if (resources[j] != null) {
                            resources[j].close();
                        }
                    } catch (final RuntimeException suppressed) {
                        e.addSuppressed(suppressed);
                    }
                }
                throw e;
            }
        }
    }
}
