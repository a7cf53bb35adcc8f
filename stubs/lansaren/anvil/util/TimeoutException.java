// Stand-in for the maker's anvil TimeoutException: an unchecked timeout.
package lansaren.anvil.util;

public class TimeoutException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public TimeoutException(final String message) {
        super(message);
    }
}
