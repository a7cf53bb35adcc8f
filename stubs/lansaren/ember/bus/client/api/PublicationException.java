// Stand-in for the maker's PublicationException: a message could not be sent (not connected).
package lansaren.ember.bus.client.api;

public class PublicationException extends RuntimeException {

    public PublicationException(final String message) {
        super(message);
    }
}
