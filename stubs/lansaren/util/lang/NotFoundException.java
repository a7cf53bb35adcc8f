// Stand-in for the maker's NotFoundException: an unchecked "no such item" error.
package lansaren.util.lang;

public class NotFoundException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public NotFoundException(final String message) {
        super(message);
    }
}
