// Stand-in for the maker's ember trade message SessionStatusEvent.
package lansaren.ember.message.trade;

public interface SessionStatusEvent {

    SessionStatus getStatus();

    CharSequence getDescription();

    long getSourceId();

    long getDestinationId();
}
