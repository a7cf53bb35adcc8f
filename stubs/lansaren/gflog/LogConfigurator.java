// Stand-in for the maker's gflog LogConfigurator. SLF4J needs no unconfiguring.
package lansaren.gflog;

public final class LogConfigurator {

    private LogConfigurator() {
    }

    public static void unconfigure() {
    }
}
