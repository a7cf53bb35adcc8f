// Stand-in for the maker's ember message ApiMessage.
package lansaren.ember.message.common;

public interface ApiMessage {

    boolean hasTimestamp();

    long getTimestamp();
}
