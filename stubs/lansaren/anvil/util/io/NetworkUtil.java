// Stand-in for the maker's anvil NetworkUtil: IPv4 address text; the int holds the first octet in its high byte.
package lansaren.anvil.util.io;

public final class NetworkUtil {

    private NetworkUtil() {
    }

    public static String ipv4(final int address) {
        return ((address >>> 24) & 0xFF) + "." + ((address >>> 16) & 0xFF) + "."
                + ((address >>> 8) & 0xFF) + "." + (address & 0xFF);
    }
}
