// Stand-in for the maker's PublicationBackPressure: a message could not be sent because the receiver is full.
package lansaren.ember.bus.client.api;

public class PublicationBackPressure extends PublicationException {

    public PublicationBackPressure(final String message) {
        super(message);
    }
}
