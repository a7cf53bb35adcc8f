// Stand-in for the maker's ember service message ServiceKillSwitchRequest.
package lansaren.ember.message.service;

public interface ServiceKillSwitchRequest {

    long getCorrelationId();

    long getTimestamp();
}
