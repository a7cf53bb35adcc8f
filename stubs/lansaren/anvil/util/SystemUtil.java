// Stand-in for the maker's anvil SystemUtil.
package lansaren.anvil.util;

public final class SystemUtil {

    private SystemUtil() {
    }

    public static String pidString() {
        return Long.toString(ProcessHandle.current().pid());
    }
}
