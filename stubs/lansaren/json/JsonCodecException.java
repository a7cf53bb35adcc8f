// Stand-in for the maker's JsonCodecException: JSON that a codec refuses.
package lansaren.json;

public class JsonCodecException extends RuntimeException {

    public JsonCodecException(final String message) {
        super(message);
    }
}
