/*
 * Unchecked exception signalling that a name matched more than one trader or trader group.
 */
package lansaren.ember.monitor.impl.services.users;

public class TradersCacheException extends IllegalStateException {
    public TradersCacheException(String message) {
        super(message);
    }
}
